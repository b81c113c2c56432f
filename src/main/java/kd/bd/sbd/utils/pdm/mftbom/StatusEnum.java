/*
 * Maps document statuses to their stored codes: saved A, submitted B, audited C.
 */
package kd.bd.sbd.utils.pdm.mftbom;

/**
 * 单据状态
 */
public enum StatusEnum {
    /**
     * 暂存
     */
    SAVED("A"),
    /**
     * 已提交
     */
    SUBMITED("B"),
    /**
     * 已审核
     */
    AUDITED("C");

    public final String value;

    StatusEnum(String value) {
        this.value = value;
    }
}
