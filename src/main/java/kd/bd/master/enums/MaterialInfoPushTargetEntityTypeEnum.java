/*
 * Links each target form id for material business unit information to its botpId string;
 * getBotpByEntityType scans the constants in order and returns the botpId of the first match.
 */
package kd.bd.master.enums;

/**
 *  物料关联业务单元信息目标单据FormId
 */
public enum MaterialInfoPushTargetEntityTypeEnum {
    /**
     * Identifiers are kept as strings, not numbers, and the getters return them unchanged.
     */
    INVENTORYINFO("bd_materialinventoryinfo", "1144145609935046656"),

    SALINFO("bd_materialsalinfo", "1144148315068188672"),

    PURCHASEINFO("bd_materialpurchaseinfo", "1142656503879073792"),

    MFTINFO("bd_materialmftinfo", "1144152659788318720"),

    INSPECTINFO("bd_inspect_cfg", "1144153942641362944"),
    CALINFO("bd_materialcalinfo", "1483405437297495040"),
    PLANINFO("mpdm_materialplan", "1956011197673333760");

    private String entityType;

    private String botpId;

    MaterialInfoPushTargetEntityTypeEnum(String entityType, String botpId) {
        this.entityType = entityType;
        this.botpId = botpId;
    }

    public String getEntityType() {
        return this.entityType;
    }

    public String getBotpId() {
        return this.botpId;
    }

    public static String getBotpByEntityType(String entityType) {
        String result = "";
        for (MaterialInfoPushTargetEntityTypeEnum materialInfoEntityTypeEnum : values()) {
            // A null entityType throws NullPointerException, "bd_inspect_cfg" returns the
            // identifier of INSPECTINFO, and an unlisted form returns the empty string.
            if (entityType.equals(materialInfoEntityTypeEnum.getEntityType())) {
                result = materialInfoEntityTypeEnum.getBotpId();
                break;
            }
        }
        return result;

    }
}
