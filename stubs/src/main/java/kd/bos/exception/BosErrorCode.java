// Stands in for the host platform's class of that name.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode beans = new ErrorCode("bos.beans", "%s");
    public static final ErrorCode sQL = new ErrorCode("bos.sql", "%s");
}
