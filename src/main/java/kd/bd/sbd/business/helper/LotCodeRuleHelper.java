/*
 * Accepts only strings of digits with at least one non-zero digit: "007" passes, "000" and ""
 * fail.
 */
package kd.bd.sbd.business.helper;

/**
 * 批号规则工具类
 */
public class LotCodeRuleHelper {

    /**
     * 是否正整数（只含数字）
     */
    public static boolean isInteger(String value) {
        return value != null && value.matches("[0-9]+") && value.matches(".*[1-9].*");
    }
}
