/*
 * Ties each material information code to a multilingual message prefix reporting that an operation
 * on that information failed; getDescByCode turns a code into that prefix, which ends with a
 * full-width colon.
 */
package kd.bd.master.enums;

public enum MaterialInfoEnum {

    INVENTORYINFO("inventoryinfo", new MultiLangEnumBridge("物料库存信息调用操作失败：", "MaterialInfoEnum_1", "bd-master-common")),

    SALINFO("salinfo", new MultiLangEnumBridge("物料销售信息调用操作失败：", "MaterialInfoEnum_2", "bd-master-common")),

    PURCHASEINFO("purchaseinfo", new MultiLangEnumBridge("物料采购信息调用操作失败：", "MaterialInfoEnum_3", "bd-master-common")),

    MFTINFO("mftinfo", new MultiLangEnumBridge("物料生产信息调用操作失败：", "MaterialInfoEnum_4", "bd-master-common")),

    INSPECTINFO("inspectinfo", new MultiLangEnumBridge("物料质检信息调用操作失败：", "MaterialInfoEnum_5", "bd-master-common")),

    CALINFO("calinfo", new MultiLangEnumBridge("物料核算信息调用操作失败：", "MaterialInfoEnum_6", "bd-master-common")),

    PLANINFO("planinfo", new MultiLangEnumBridge("物料计划信息调用操作失败：", "MaterialInfoEnum_7", "bd-master-common"));

    private String code;

    private MultiLangEnumBridge bridge;

    MaterialInfoEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return this.code;
    }

    public String getDescription() {
        // The text is fetched from the bridge on each call, not cached in the enum.
        return this.bridge.loadKDString();
    }

    public static String getDescByCode(String code) {
        String result = "";
        for (MaterialInfoEnum statusEnum : values()) {
            // Codes match exactly and case-sensitively: "calinfo" yields the
            // accounting-information prefix, a null code throws NullPointerException, and an
            // unmatched code yields the empty string.
            if (code.equals(statusEnum.getCode())) {
                result = statusEnum.getDescription();
                break;
            }
        }
        return result;

    }
}
