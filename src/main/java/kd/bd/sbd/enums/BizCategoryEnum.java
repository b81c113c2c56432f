/*
 * Business categories, each with a two-letter code or the code VMI, plus a label loaded through
 * ResManager; only VMI uses the fixed text VMI as its label. The instance getName reloads the
 * label by code through getEnumName, while the static getName returns the label captured when the
 * enum was initialized.
 */
package kd.bd.sbd.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum BizCategoryEnum {

    /**
     * 标准
     */
    BZ(getBZName(), "BZ"),

    /**
     * 委外
     */
    WW(getWWName(), "WW"),

    /**
     * 费用
     */
    FY(getFYName(), "FY"),

    /**
     * 资产
     */
    ZC(getZCName(), "ZC"),

	/**
	 * VMI
	 */
	VMI("VMI", "VMI"),

    /**
     * 直运
     */
    ZY(getZYName(), "ZY"),

    /**
     * 分销
     */
    FX(getFXName(), "FX"),

    /**
     * 寄售
     */
    JS(getJSName(), "JS"),

    /**
     * 受托
     */
    ST(getSTName(), "ST");
    /**
     * Set once in the constructor from the label helpers, so it holds the text loaded at enum
     * initialization. Only the static getName reads it.
     */
    private String name;
    private String value;

    /**
     * Each helper loads one label from the bd-sbd-common resource under its own key,
     * BizCategoryEnum_0 to _7. Both the constant declarations and getEnumName call these helpers.
     */
    private static String getBZName() {
        return ResManager.loadKDString("标准", "BizCategoryEnum_0", "bd-sbd-common");
    }

    private static String getWWName() {
        return ResManager.loadKDString("委外", "BizCategoryEnum_1", "bd-sbd-common");
    }

    private static String getFYName() {
        return ResManager.loadKDString("费用", "BizCategoryEnum_2", "bd-sbd-common");
    }

    private static String getZCName() {
        return ResManager.loadKDString("资产", "BizCategoryEnum_3", "bd-sbd-common");
    }

    private static String getZYName() {
        return ResManager.loadKDString("直运", "BizCategoryEnum_4", "bd-sbd-common");
    }

    private static String getFXName() {
        return ResManager.loadKDString("分销", "BizCategoryEnum_5", "bd-sbd-common");
    }

    private static String getJSName() {
        return ResManager.loadKDString("寄售", "BizCategoryEnum_6", "bd-sbd-common");
    }

    private static String getSTName() {
        return ResManager.loadKDString("受托", "BizCategoryEnum_7", "bd-sbd-common");
    }

    /**
     * Switches on the code to reload its label, and VMI returns the literal. The empty default is
     * reached only for a code outside the nine constants, and no constant holds such a code.
     */
    @SdkDeprecated
    private String getEnumName(String value) {
        String name = "";
        switch (value) {
            case "BZ":
                name = getBZName();
                break;
            case "WW":
                name = getWWName();
                break;
            case "FY":
                name = getFYName();
                break;
            case "ZC":
                name = getZCName();
                break;
			case "VMI":
				name = "VMI";
				break;
            case "ZY":
                name = getZYName();
                break;
            case "FX":
                name = getFXName();
                break;
            case "JS":
                name = getJSName();
                break;
            case "ST":
                name = getSTName();
                break;
            default:
                break;
        }
        return name;
    }

    @SdkDeprecated
    BizCategoryEnum(String name, String value) {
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
     * Scans every constant for an exact, case-sensitive code match. For example, getName("ZC")
     * returns the asset label cached at initialization, while "zc" or null return null.
     */
    @SdkDeprecated
    public static String getName(String value) {
        String name = null;

        for(BizCategoryEnum type : BizCategoryEnum.values()) {
            if(type.getValue().equals(value)) {
                name = type.name;
                break;
            }
        }
        return name;
    }
}
