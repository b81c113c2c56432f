/*
 * Read-only result for one record, set through the constructor. success is held as a string, not a
 * boolean, so callers compare text rather than test a flag.
 */
package kd.bd.master.vo;

import kd.sdk.annotation.SdkPublic;

/**
 * 单条数据的操作结果：{id, billNo, message, success}
 */
@SdkPublic
public class OperationApiVo {
    private String id;
    private String billNo;
    private String message;
    private String success;

    public OperationApiVo(String id, String billNo, String message, String success) {
        this.id = id;
        this.billNo = billNo;
        this.message = message;
        this.success = success;
    }

    public String getId() {
        return id;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getMessage() {
        return message;
    }

    public String getSuccess() {
        return success;
    }
}
