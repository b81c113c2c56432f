package kd.bd.sbd.enums;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 保质期、提前期单位：1 日，2 月，3 年
 */
@SdkDeprecated
public enum UnitEnum {
    DAY("1"),
    MONTH("2"),
    YEAR("3");

    private String value;

    UnitEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * True when value is none of the codes, null included.
     */
    public static boolean isInvalidVal(String value) {
        for (UnitEnum unit : values()) {
            if (unit.getValue().equals(value)) {
                return false;
            }
        }
        return true;
    }
}
