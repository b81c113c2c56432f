// Stands in for the host platform's interface of that name: a logger.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String msg, Throwable t);

    void info(String format, Object... args);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);

    void error(String format, Object... args);
}
