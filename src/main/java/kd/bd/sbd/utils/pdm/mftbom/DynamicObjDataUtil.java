/*
 * Null-tolerant readers for DynamicObject data packets and form data models, plus conversions into
 * LocaleString. For strings, decimals and integers, the object readers first check that the object
 * exists and that get(key) is not null, and only then call the typed getter. The model readers all
 * go through getDataModelData, which chooses the header or entry-row form of getValue by the sign
 * of rowIndex. Overloads without rowIndex pass -1, and the default-value overloads substitute
 * their default when the read gives null or blank text.
 */
package kd.bd.sbd.utils.pdm.mftbom;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 数据包取值工具：对象为空或属性无值时返回null（布尔值返回false，主键返回0）
 */
public class DynamicObjDataUtil {

    public static Object getDynamicObjectData(DynamicObject obj, String key) {
        if (obj == null) {
            return null;
        }
        return obj.get(key);
    }

    public static String getDynamicObjectStringData(DynamicObject obj, String key) {
        // Checking the raw value first means a missing value gives null, whatever getString would
        // return for it.
        return getDynamicObjectData(obj, key) == null ? null : obj.getString(key);
    }

    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String key) {
        return obj == null ? null : obj.getDynamicObject(key);
    }

    public static Boolean getDynamicObjectBooleanData(DynamicObject obj, String key) {
        // A null object gives false, and the typed getter returns a primitive, so the Boolean
        // result is never null.
        return obj != null && obj.getBoolean(key);
    }

    public static Date getDynamicObjectDateData(DynamicObject obj, String key) {
        return obj == null ? null : obj.getDate(key);
    }

    public static BigDecimal getDynamicObjectBigDecimalData(DynamicObject obj, String key) {
        return getDynamicObjectData(obj, key) == null ? null : obj.getBigDecimal(key);
    }

    public static Long getDynamicObjectPK(DynamicObject obj) {
        // A null object and a null key both yield 0L, so callers cannot tell "no object" from a
        // real key of zero.
        if (obj == null || obj.getPkValue() == null) {
            return 0L;
        }
        // Going through the string form converts Integer, Long or String keys alike, so "1001"
        // becomes 1001L. A non-numeric key throws NumberFormatException.
        return Long.valueOf(String.valueOf(obj.getPkValue()));
    }

    public static String getDynamicObjectStringData(DynamicObject obj, String key, String defaultValue) {
        String value = getDynamicObjectStringData(obj, key);
        // Whitespace-only text also falls back, so "  " returns defaultValue, not the spaces.
        return isEmptyString(value) ? defaultValue : value;
    }

    public static BigDecimal getDynamicObjectBigDecimalData(DynamicObject obj, String key, BigDecimal defaultValue) {
        BigDecimal value = getDynamicObjectBigDecimalData(obj, key);
        return value == null ? defaultValue : value;
    }

    public static Integer getDynamicObjectIntegerData(DynamicObject obj, String key, Integer defaultValue) {
        // A null raw value returns defaultValue. Otherwise getInt is boxed into an Integer.
        return getDynamicObjectData(obj, key) == null ? defaultValue : Integer.valueOf(obj.getInt(key));
    }

    public static boolean isEmptyString(String str) {
        // Counts null, "" and whitespace-only text as empty.
        return str == null || str.trim().isEmpty();
    }

    public static boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isEmptyArray(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * 界面模型取值：分录字段取指定行（不传行取当前行），无值时返回默认值
     */
    public static Object getDataModelData(IDataModel model, String key, int rowIndex) {
        if (model == null) {
            return null;
        }
        // Any negative rowIndex uses the single-argument getValue, so -1 from the shorter
        // overloads reads the field without naming a row.
        return rowIndex < 0 ? model.getValue(key) : model.getValue(key, rowIndex);
    }

    public static String getDataModelStringData(IDataModel model, String key) {
        return getDataModelStringData(model, key, -1, null);
    }

    public static String getDataModelStringData(IDataModel model, String key, String defaultValue) {
        return getDataModelStringData(model, key, -1, defaultValue);
    }

    public static String getDataModelStringData(IDataModel model, String key, int rowIndex) {
        return getDataModelStringData(model, key, rowIndex, null);
    }

    public static String getDataModelStringData(IDataModel model, String key, int rowIndex, String defaultValue) {
        Object value = getDataModelData(model, key, rowIndex);
        // A value whose text is blank counts as missing, so " " returns defaultValue. Any other
        // value comes back as its toString text, even when it is not a String.
        return value == null || isEmptyString(value.toString()) ? defaultValue : value.toString();
    }

    public static BigDecimal getDataModelBigDecimalData(IDataModel model, String key, BigDecimal defaultValue) {
        return getDataModelBigDecimalData(model, key, -1, defaultValue);
    }

    public static BigDecimal getDataModelBigDecimalData(IDataModel model, String key, int rowIndex, BigDecimal defaultValue) {
        Object value = getDataModelData(model, key, rowIndex);
        if (value == null || isEmptyString(value.toString())) {
            return defaultValue;
        }
        // Other types are parsed from their text, so Integer 5 becomes BigDecimal 5. Text that is
        // not a number throws NumberFormatException.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public static Date getDataModelDateData(IDataModel model, String key, int rowIndex) {
        Object value = getDataModelData(model, key, rowIndex);
        // A value of any other type yields null and is not converted into a date.
        return value instanceof Date ? (Date) value : null;
    }

    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key) {
        return getDataModelDynamicObjectData(model, key, -1);
    }

    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key, int rowIndex) {
        Object value = getDataModelData(model, key, rowIndex);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /**
     * 多语言字段值转为LocaleString：多语言值或文本，其它返回null
     */
    public static LocaleString OrmLocaleValueToLocaleString(Object value) {
        // LocaleString is checked first, so it is returned as is. Any other ILocaleString, or a
        // plain String, is wrapped through toString, so "abc" becomes new LocaleString("abc").
        if (value instanceof LocaleString) {
            return (LocaleString) value;
        }
        if (value instanceof ILocaleString || value instanceof String) {
            return new LocaleString(value.toString());
        }
        return null;
    }

    /**
     * 多语言行集合（每行一个语言：localeid及字段值）转为LocaleString，其它返回null
     */
    public static LocaleString LocaleDynamicObjectCollectionToLocaleString(Object value, String key) {
        if (!(value instanceof DynamicObjectCollection)) {
            return null;
        }
        // An empty collection yields an empty LocaleString rather than null.
        LocaleString ls = new LocaleString();
        for (DynamicObject row : (DynamicObjectCollection) value) {
            // Each row supplies one locale: localeid is the key and the row's key column is the
            // text.
            ls.put(row.getString("localeid"), row.getString(key));
        }
        return ls;
    }

}
