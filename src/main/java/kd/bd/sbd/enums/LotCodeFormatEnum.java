/*
 * Case formats for lot codes, labelled upper case for A, normal for B and lower case for C. Labels
 * load through ResManager, and getName reloads them by code on each call.
 */
package kd.bd.sbd.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum  LotCodeFormatEnum {
    /**
     * 全部转大写
     */
    @SdkDeprecated
    UP(getUpName(), "A"),
    /**
     * 正常
     */
    @SdkDeprecated
    NORMAL(getNormalName(), "B"),
    /**
     * 全部转小写
     */
    @SdkDeprecated
    LOW(getLowName(), "C");

    private String name;
    private String value;

    @SdkDeprecated
    private static String getUpName() {
        return ResManager.loadKDString("全部转大写", "LotCodeFormatEnum_0", "bd-sbd-common");
    }

    @SdkDeprecated
    private static String getNormalName() {
        return ResManager.loadKDString("正常", "LotCodeFormatEnum_1", "bd-sbd-common");
    }

    @SdkDeprecated
    private static String getLowName() {
        return ResManager.loadKDString("全部转小写", "LotCodeFormatEnum_2", "bd-sbd-common");
    }

    /**
     * Maps the code back to its label helper. The empty default is reached only for a code that
     * none of the three constants holds.
     */
    @SdkDeprecated
    private String getEnumName(String value) {
        String name = "";
        switch (value) {
            case "A":
                name = getUpName();
                break;
            case "B":
                name = getNormalName();
                break;
            case "C":
                name = getLowName();
                break;
            default:
                break;
        }
        return name;
    }

    @SdkDeprecated
    LotCodeFormatEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @SdkDeprecated
    public String getName() {
        return getEnumName(value);
    }

    @SdkDeprecated
    public String getValue() {
        return value;
    }


    /**
     * Returns the constant whose code equals the argument exactly, so "C" gives LOW. Lowercase
     * "c", an unknown code or null give null, so the result must be checked before use.
     */
    @SdkDeprecated
    public static LotCodeFormatEnum getLotCodeFormatEnumByValue(String value){
        for(LotCodeFormatEnum e : LotCodeFormatEnum.values()){
            if(e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }

}
