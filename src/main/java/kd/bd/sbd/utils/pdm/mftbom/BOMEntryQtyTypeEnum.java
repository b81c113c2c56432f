/*
 * Maps the step quantity type to its stored code "C", which can be read through the public field
 * or through getValue.
 */
package kd.bd.sbd.utils.pdm.mftbom;

/**
 * BOM组件用量类型
 */
public enum BOMEntryQtyTypeEnum {
    /**
     * 阶梯
     */
    STEP("C");

    public final String value;

    BOMEntryQtyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
