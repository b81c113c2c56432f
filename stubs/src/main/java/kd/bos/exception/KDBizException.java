// Stands in for the host platform's class of that name.
package kd.bos.exception;

public class KDBizException extends KDException {

    /** A business message carries the generic business error code. */
    public KDBizException(String message) {
        super(new ErrorCode("bos.bizException", message));
    }

    public KDBizException(ErrorCode code, Object... args) {
        super(code, args);
    }

    public KDBizException(Throwable cause, ErrorCode code, Object... args) {
        super(cause, code, args);
    }
}
