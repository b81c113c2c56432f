/*
 * Holds codes "1" and "2" for deriving the start date back from the end date and shelf life.
 */
package kd.bd.sbd.enums;

/**
 * 生产日计算方式
 */
public enum StartDateCalTypeEnum {
    /**
     * 到期日-保质期
     */
    ENDDATEMINUSSHELFLIFE("1"),
    /**
     * 到期日-保质期+1
     */
    ENDDATEMINUSSHELFLIFEADDONE("2");

    private String value;

    StartDateCalTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
