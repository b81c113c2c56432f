package kd.bd.sbd.enums;

/**
 * 错误提示类型
 */
public enum ErrorType {
    /**
     * 请先选择物料
     */
    MSG_NoMaterial
}
