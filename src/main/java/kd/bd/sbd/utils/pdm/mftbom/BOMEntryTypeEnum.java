/*
 * Maps the storage-material component type to its stored code "A".
 */
package kd.bd.sbd.utils.pdm.mftbom;

/**
 * BOM组件类型
 */
public enum BOMEntryTypeEnum {
    /**
     * 库存物料
     */
    STORAGE("A");

    public final String value;

    BOMEntryTypeEnum(String value) {
        this.value = value;
    }
}
