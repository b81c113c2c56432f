/*
 * Classifies a bd_country record by its number, ignoring case, as mainland China ("CN") or as Hong
 * Kong, Macao or Taiwan; a null country is neither.
 */
package kd.bd.assistant.plugin.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 国家地区判断：按 bd_country 编码（CN、HK、MO、TW）
 */
public class CountryHelper {

    private static final String CHINA = "CN";

    /**
     * 中国大陆
     */
    public static boolean isChina(DynamicObject country) {
        // Because the comparison ignores case, "cn" also matches.
        return country != null && CHINA.equalsIgnoreCase(country.getString("number"));
    }

    /**
     * 中国香港、中国澳门、中国台湾
     */
    public static boolean isHkOrMoOrTwn(DynamicObject country) {
        if (country == null) {
            return false;
        }
        String number = country.getString("number");
        return "HK".equalsIgnoreCase(number) || "MO".equalsIgnoreCase(number) || "TW".equalsIgnoreCase(number);
    }
}
