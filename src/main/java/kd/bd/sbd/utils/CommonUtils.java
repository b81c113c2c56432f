/*
 * Treats null, blank text and any value whose trimmed text is "null" as empty, so " null " counts
 * as empty.
 */
package kd.bd.sbd.utils;

/**
 * 通用工具类
 */
public class CommonUtils {

    /**
     * 值为空：null、空白，或由null转成的文本"null"
     */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        String str = obj.toString().trim();
        return str.isEmpty() || "null".equals(str);
    }
}
