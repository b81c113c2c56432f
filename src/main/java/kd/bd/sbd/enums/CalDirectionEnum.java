/*
 * Directions for calculating between production and expiry dates, coded 1 to 4: production to
 * expiry, expiry to production, both ways, or neither. Labels load through ResManager.
 */
package kd.bd.sbd.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum CalDirectionEnum {
    /**
     * 按生产日计算到期日
     */
    CALENDDATE(getCalEndDateName(),"1"),
    /**
     * 按到期日计算生产日
     */
    CALSTARTDATE(getCalStartDateName(),"2"),
    /**
     * 相互计算
     */
    CALBOTH(getCalBothName(),"3"),
    /**
     * 互不计算
     */
    CALNONE(getCalNoneName(),"4");

    private String value;

    private String name;

    CalDirectionEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    private static String getCalEndDateName(){
        return ResManager.loadKDString("按生产日计算到期日", "CalDirectionEnum_1", "bd-sbd-common");
    }

    private static String getCalStartDateName(){
        return ResManager.loadKDString("按到期日计算生产日", "CalDirectionEnum_2", "bd-sbd-common");
    }

    private static String getCalBothName(){
        return ResManager.loadKDString("相互计算", "CalDirectionEnum_3", "bd-sbd-common");
    }

    private static String getCalNoneName(){
        return ResManager.loadKDString("互不计算", "CalDirectionEnum_4", "bd-sbd-common");
    }

    /**
     * Switches on this constant rather than on the stored code, so each constant maps directly to
     * its label helper. None of the four constants reaches the empty default.
     */
    private String getEnumName() {
        switch (CalDirectionEnum.this) {
            case CALENDDATE:
                return getCalEndDateName();
            case CALSTARTDATE:
                return getCalStartDateName();
            case CALBOTH:
                return getCalBothName();
            case CALNONE:
                return getCalNoneName();
            default:
                return "";
        }
    }

    @SdkDeprecated
    public String getValue() {
        return value;
    }

    public String getName() {
        return getEnumName();
    }


    /**
     * Returns the label captured at initialization for the matching code, or null when no code
     * matches.
     */
    public static String getName(String value) {
        String name = null;
        for (CalDirectionEnum calDirection : values()) {
            if (calDirection.getValue().equals(value)) {
                name = calDirection.name;
                break;
            }
        }
        return name;
    }

    /**
     * Reports a code as invalid when getName returns null, which happens when no constant has that
     * code, for example "5" or null.
     */
    public static boolean isInvalidVal(String value) {
        String name = getName(value);
        return name == null;
    }
}
