/*
 * Read-only pair of a success flag and a message, set once through the constructor.
 */
package kd.bd.master.vo;

/**
 * 单据参数校验结果
 */
public class BillParamterCkVo {
    private boolean success;
    private String message;

    public BillParamterCkVo(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
