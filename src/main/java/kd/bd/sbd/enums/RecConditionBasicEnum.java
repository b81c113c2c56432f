/*
 * Two rate-basis dimensions, PROPORTION with code "A" and AMOUNT with code "B", each with a
 * display text loaded through ResManager from bd-sbd-common. getName() loads that text again on
 * each call. The static getName(String) returns the text captured at construction for an exact
 * code match, and null otherwise.
 */
package kd.bd.sbd.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkPublic;

/**
 * 维度（扣率依据）
 *
 */
@SdkPublic
public enum RecConditionBasicEnum {
    PROPORTION(getProportionName(),"A"),
    AMOUNT(getAmountName(),"B")
    ;
    private String name;
    private String value;
    RecConditionBasicEnum(String name, String value){
        this.name = name;
        this.value = value;
    }

    private static String getProportionName() {

        return ResManager.loadKDString("比例", "RecConditionBasicEnum_0", "bd-sbd-common");
    }

    private static String getAmountName() {

        return ResManager.loadKDString("金额", "RecConditionBasicEnum_1", "bd-sbd-common");
    }

    private String getEnumName() {
        switch (this) {
            case PROPORTION:
                return getProportionName();
            case AMOUNT:
                return getAmountName();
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
        for (RecConditionBasicEnum type : RecConditionBasicEnum.values()) {
            // Exact, case-sensitive match: "B" gives AMOUNT's text, while "b", "C" or null leave
            // the result null.
            if (type.getValue().equals(value)) {
                name = type.name;
                break;
            }
        }
        return name;
    }
}
