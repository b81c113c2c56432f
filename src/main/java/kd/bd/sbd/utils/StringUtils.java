/*
 * Null-safe checks for strings and objects. isEmpty treats only null and "" as empty, while
 * isBlank also treats whitespace-only text such as "  " as blank.
 */
package kd.bd.sbd.utils;

/**
 * 字符串工具类
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotNull(Object obj) {
        return obj != null;
    }
}
