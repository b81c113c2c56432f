/*
 * Maps each material enable flag field to the form of the business information it switches on;
 * getBizInfoTagByEnableTag does that lookup by scanning the constants in declaration order.
 */
package kd.bd.master.enums;

/**
 * 物料的启用业务信息enum
 */
public enum MaterialEnableBizInfoTypeEnum {

    ENABLEPUR("enablepur", "bd_materialpurchaseinfo"),

    ENABLESALE("enablesale", "bd_materialsalinfo"),

    ENABLEINV("enableinv", "bd_materialinventoryinfo"),

    ENABLEPRODUCT("enableproduct", "bd_materialmftinfo"),

    ENABLEINSPECT("enableinspect", "bd_inspect_cfg");

    private String enableTag;

    private String bizInfoTag;

    MaterialEnableBizInfoTypeEnum(String enableTag, String bizInfoTag) {
        this.enableTag = enableTag;
        this.bizInfoTag = bizInfoTag;
    }

    public String getEnableTag() {
        return this.enableTag;
    }

    public String getBizInfoTag() {
        return this.bizInfoTag;
    }

    public static String getBizInfoTagByEnableTag(String enableTag) {
        String result = "";
        for (MaterialEnableBizInfoTypeEnum materialInfoEntityTypeEnum : values()) {
            // A null enableTag throws NullPointerException here, an unknown tag returns the empty
            // string, and "enablesale" returns "bd_materialsalinfo".
            if (enableTag.equals(materialInfoEntityTypeEnum.getEnableTag())) {
                result = materialInfoEntityTypeEnum.getBizInfoTag();
                break;
            }
        }
        return result;

    }
}
