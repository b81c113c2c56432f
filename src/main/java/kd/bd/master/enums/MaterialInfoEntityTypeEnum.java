/*
 * Pairs each material business-info tab code with its business-info entity. Both values are taken
 * from the MaterialInfoEnum and MaterialInfoPushTargetEntityTypeEnum constants of the same name,
 * so the three enums must stay aligned. getEntityTypeByCode searches the constants in declaration
 * order and stops at the first code that matches.
 */
package kd.bd.master.enums;

/**
 * 物料业务信息tab页标识与业务信息实体
 */
public enum MaterialInfoEntityTypeEnum {
    INVENTORYINFO(MaterialInfoEnum.INVENTORYINFO, MaterialInfoPushTargetEntityTypeEnum.INVENTORYINFO),
    SALINFO(MaterialInfoEnum.SALINFO, MaterialInfoPushTargetEntityTypeEnum.SALINFO),
    PURCHASEINFO(MaterialInfoEnum.PURCHASEINFO, MaterialInfoPushTargetEntityTypeEnum.PURCHASEINFO),
    MFTINFO(MaterialInfoEnum.MFTINFO, MaterialInfoPushTargetEntityTypeEnum.MFTINFO),
    INSPECTINFO(MaterialInfoEnum.INSPECTINFO, MaterialInfoPushTargetEntityTypeEnum.INSPECTINFO),
    CALINFO(MaterialInfoEnum.CALINFO, MaterialInfoPushTargetEntityTypeEnum.CALINFO),
    PLANINFO(MaterialInfoEnum.PLANINFO, MaterialInfoPushTargetEntityTypeEnum.PLANINFO);

    private String code;
    private String entityType;

    MaterialInfoEntityTypeEnum(MaterialInfoEnum info, MaterialInfoPushTargetEntityTypeEnum target) {
        this.code = info.getCode();
        this.entityType = target.getEntityType();
    }

    public String getCode() {
        return this.code;
    }

    public String getEntityType() {
        return this.entityType;
    }

    /**
     * "salinfo" gives "bd_materialsalinfo"; an unknown code gives "".
     */
    public static String getEntityTypeByCode(String code) {
        String result = "";
        for (MaterialInfoEntityTypeEnum materialInfoEntityTypeEnum : values()) {
            // The code must not be null, since equals is called on it; matching is exact and
            // case-sensitive.
            if (code.equals(materialInfoEntityTypeEnum.getCode())) {
                result = materialInfoEntityTypeEnum.getEntityType();
                break;
            }
        }
        return result;
    }
}
