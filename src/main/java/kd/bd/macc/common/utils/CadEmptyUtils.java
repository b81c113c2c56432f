/*
 * Null-or-empty checks overloaded by argument type, with the overload chosen at compile time from
 * the static type passed. Collections, maps, sets, arrays and selected-row collections count as
 * empty when null or of size zero. Numbers count as empty when null or equal to zero, and a String
 * also when it is blank or exactly "0". The DynamicObject check reuses the Long overload on its id
 * field, so an entity with id 0 counts as empty. Every method carries the SDK deprecation
 * annotation.
 */
package kd.bd.macc.common.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.sdk.annotation.SdkDeprecated;

public class CadEmptyUtils {

    @SdkDeprecated
    public static boolean isEmpty(final Collection collection) {
        if (collection == null || collection.isEmpty()) {
            return true;
        }
        return false;
    }

    @SdkDeprecated
    public static boolean isEmpty(final List list) {
        if (list == null || list.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * 空白字符串与"0"均视为空
     */
    @SdkDeprecated
    public static boolean isEmpty(final String str) {
        // The trim applies only to the blank test: "0" is matched untrimmed, so " 0 " is not empty
        // while "0" is.
        if (str == null || str.trim().length() == 0 || "0".equals(str)) {
            return true;
        }
        return false;
    }

    @SdkDeprecated
    public static boolean isEmpty(final Map map) {
        if (map == null || map.isEmpty()) {
            return true;
        }
        return false;
    }

    @SdkDeprecated
    public static boolean isEmpty(final Set o) {
        if (o == null || o.isEmpty()) {
            return true;
        }
        return false;
    }

    @SdkDeprecated
    public static boolean isEmpty(final Long o) {
        // The comparison unboxes o, so the null test has to run first; 5L gives false.
        if (o == null || o == 0L) {
            return true;
        }
        return false;
    }

    @SdkDeprecated
    public static boolean isEmpty(final DynamicObjectCollection o) {
        if (o == null || o.isEmpty()) {
            return true;
        }
        return false;
    }

    @SdkDeprecated
    public static boolean isEmpty(final Object[] o) {
        if (o == null || o.length == 0) {
            return true;
        }
        return false;
    }

    @SdkDeprecated
    public static boolean isEmpty(final int[] o) {
        // The array length is never negative, so this is the same as a length of zero.
        if (o == null || o.length < 1) {
            return true;
        }
        return false;
    }

    @SdkDeprecated
    public static boolean isEmpty(final ListSelectedRowCollection rows) {
        if (rows == null || rows.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * 对象为空或id为0时视为空
     */
    @SdkDeprecated
    public static boolean isEmpty(final DynamicObject o) {
        // The id goes through the Long overload, so an object whose id is 0 is reported empty just
        // like null.
        if (o == null || isEmpty(o.getLong("id"))) {
            return true;
        }
        return false;
    }

    @SdkDeprecated
    public static boolean isEmpty(final Integer o) {
        // The null test comes before unboxing, and both null and 0 return true.
        if (o == null || o == 0) {
            return true;
        }
        return false;
    }

    @SdkDeprecated
    public static boolean isEmpty(final BigDecimal o) {
        // doubleValue ignores scale, so 0.00 counts as zero just like 0, and 1E-400 underflows to
        // 0.0 and also counts as empty.
        if (o == null || o.doubleValue() == 0) {
            return true;
        }
        return false;
    }

}
