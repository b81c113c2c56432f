/*
 * Maps operator group type codes to enum constants with texts loaded through ResManager from
 * bd-sbd-common. Five constants carry one three-letter code each, and All carries those five codes
 * joined by commas in declaration order. The instance getName loads the text again through
 * getEnumName on each call. The static getName(String) scans values() and returns the text stored
 * at construction, or null when no code matches.
 */
package kd.bd.sbd.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 操作员组类型 - 枚举类
 */
@SdkDeprecated
public enum OperatorGrpTypeEnum {
    PURCHASEGRP(getPurchaseGrpName(), "CGZ"),
    INVENTORYGRP(getInventoryGrpName(), "KCZ"),
    SALEGRP(getSaleGrpName(), "XSZ"),
    PLANGRP(getPlanGrpName(), "JHZ"),
    QUALITYGRP(getQualityGrpName(), "ZJZ"),
    /**
     * The value is one plain string that is never split: getName("CGZ,KCZ,XSZ,JHZ,ZJZ") finds All,
     * but a partial list such as "CGZ,KCZ" matches no constant and returns null.
     */
    All(getAllName(), "CGZ,KCZ,XSZ,JHZ,ZJZ")
    ;
    private String name;
    private String value;
    OperatorGrpTypeEnum(String name, String value){
        this.name = name;
        this.value = value;
    }

    private static String getPurchaseGrpName() {

        return ResManager.loadKDString("采购组", "OperatorGrpTypeEnum_0", "bd-sbd-common");
    }

    private static String getInventoryGrpName() {

        return ResManager.loadKDString("库存组", "OperatorGrpTypeEnum_1", "bd-sbd-common");
    }

    private static String getSaleGrpName() {

        return ResManager.loadKDString("销售组", "OperatorGrpTypeEnum_2", "bd-sbd-common");
    }

    private static String getPlanGrpName() {

        return ResManager.loadKDString("计划组", "OperatorGrpTypeEnum_3", "bd-sbd-common");
    }

    private static String getQualityGrpName() {

        return ResManager.loadKDString("质检组", "OperatorGrpTypeEnum_4", "bd-sbd-common");
    }
    private static String getAllName() {

        return ResManager.loadKDString("不限", "OperatorGrpTypeEnum_5", "bd-sbd-common");
    }
    /**
     * Each case calls the same helper that fed the constructor, so the result is freshly loaded
     * text rather than the name field.
     */
    private String getEnumName() {
        switch (this) {
            case PURCHASEGRP:
                return getPurchaseGrpName();
            case INVENTORYGRP:
                return getInventoryGrpName();
            case SALEGRP:
                return getSaleGrpName();
            case PLANGRP:
                return getPlanGrpName();
            case QUALITYGRP:
                return getQualityGrpName();
            case All:
                return getAllName();
            default:
                return "";
        }
    }

    public String getName() {
        return getEnumName();
    }

    public String getValue() {
        return value;
    }

    public static String getName(String value) {
        String name = null;
        for (OperatorGrpTypeEnum type : OperatorGrpTypeEnum.values()) {
            // A single code such as "KCZ" matches only INVENTORYGRP, because no other value equals
            // it exactly; a null argument returns null because equals is called on the constant's
            // value.
            if (type.getValue().equals(value)) {
                name = type.name;
                break;
            }
        }
        return name;
    }
}
