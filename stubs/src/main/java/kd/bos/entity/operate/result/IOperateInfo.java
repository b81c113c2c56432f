// Stands in for the host platform's interface of that name: one error or message of an operation.
package kd.bos.entity.operate.result;


public interface IOperateInfo {
    String getMessage();

    Object getPkValue();
}
