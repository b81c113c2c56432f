/*
 * Holds codes "1" to "3" for the ways an end date is derived from the start date and shelf life;
 * isInvalidVal rejects any other string.
 */
package kd.bd.sbd.enums;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 到期日计算方式
 */
@SdkDeprecated
public enum EndDateCalTypeEnum {
    /**
     * 生产日+保质期
     */
    STARTDATEADDSHELFLIFE("1"),
    /**
     * 生产日+保质期，取期末最后一天
     */
    STARTDATEADDLASTDAY("2"),
    /**
     * 生产日+保质期-1
     */
    STARTDATEADDSHELFLIFEMINUSONE("3");

    private String value;

    EndDateCalTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * True when value is none of the codes, null included.
     */
    public static boolean isInvalidVal(String value) {
        for (EndDateCalTypeEnum type : values()) {
            // Matching is exact, so " 1" with a leading space is invalid.
            if (type.getValue().equals(value)) {
                return false;
            }
        }
        return true;
    }
}
