/*
 * Lists the ways a due date can be confirmed. Each constant has a localized display name and a
 * code from "A" to "E" stored as its value, and getConfirmTypeEnumByValue maps a stored code back
 * to its constant.
 */
package kd.bd.sbd.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 到期日确认方式
 */
public enum ConfirmTypeEnum {
    /**
     * 订单日后天数
     */
    ORDERDAY(getOrderDayName(), "A"),
    /**
     * 变更日后天数
     */
    CHANGEDAY(getChangeDayName(), "B"),
    /**
     * 间隔天数
     */
    DAYSBETWEEN(getDaysBetweenName(), "C"),
    /**
     * 几月几日后
     */
    SOMEDAYSLATER(getSomeDaysLaterName(), "D"),
    /**
     * 月结
     */
    MONTHLYSTATEMENT(getMonthlyStatementName(), "E");

    private String value;

    private String name;

    /**
     * Takes its arguments as (name, value). The name text is loaded once, when the constants are
     * created, not on each getName call.
     */
    ConfirmTypeEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Static helpers are used because a constant's arguments cannot call instance members. Each
     * helper loads its text by key from the bd-sbd-common resource project.
     */
    private static String getOrderDayName() {
        return ResManager.loadKDString("订单日后天数", "ConfirmTypeEnum_1", "bd-sbd-common");
    }

    private static String getChangeDayName() {
        return ResManager.loadKDString("变更日后天数", "ConfirmTypeEnum_2", "bd-sbd-common");
    }

    private static String getDaysBetweenName() {
        return ResManager.loadKDString("间隔天数", "ConfirmTypeEnum_3", "bd-sbd-common");
    }

    private static String getSomeDaysLaterName() {
        return ResManager.loadKDString("几月几日后", "ConfirmTypeEnum_4", "bd-sbd-common");
    }

    private static String getMonthlyStatementName() {
        return ResManager.loadKDString("月结", "ConfirmTypeEnum_5", "bd-sbd-common");
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * 按值取确认方式；没有对应值时返回null
     */
    public static ConfirmTypeEnum getConfirmTypeEnumByValue(String value) {
        // The comparison is exact and case-sensitive, so "a", an unknown code or null returns
        // null.
        for (ConfirmTypeEnum type : values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
