// Stands in for the host platform's interface of that name: actions sent to the client.
package kd.bos.form;


public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);
}
