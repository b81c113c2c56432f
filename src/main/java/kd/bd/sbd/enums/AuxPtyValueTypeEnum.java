/*
 * Types of auxiliary-property values, each pairing a label loaded through ResManager with a code:
 * 1 for base data, 2 for assist data and 3 for manual input.
 */
package kd.bd.sbd.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum AuxPtyValueTypeEnum {
    /**
     * 基础资料
     */
    BASEDATA(getBaseDataName(),"1"),
    /**
     * 辅助资料
     */
    ASSISTDATA(getAssistDataName(),"2"),
    /**
     * 手工输入
     */
    BYHANDINPUT(getByHandInputName(),"3");

    private String name;
    private String value;

    AuxPtyValueTypeEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Reloads the label on each call by mapping the code back through getEnumName, so it reflects
     * ResManager's current lookup rather than the text captured at construction.
     */
    public String getName() {
        return getEnumName(value);
    }

    public String getValue() {
        return value;
    }

    private String getEnumName(String value) {
        String name = "";
        switch (value) {
            case "1":
                name = getBaseDataName();
                break;
            case "2":
                name = getAssistDataName();
                break;
            case "3":
                name = getByHandInputName();
                break;
            default:
                break;
        }
        return name;
    }


    private static String getBaseDataName() {
        return ResManager.loadKDString("基础资料", "AuxPtyValueTypeEnum_0", "bd-sbd-common");
    }

    private static String getAssistDataName() {
        return ResManager.loadKDString("辅助资料", "AuxPtyValueTypeEnum_1", "bd-sbd-common");
    }

    private static String getByHandInputName() {
        return ResManager.loadKDString("手工输入", "AuxPtyValueTypeEnum_2", "bd-sbd-common");
    }

    /**
     * Returns the name field captured when the enum was initialized, not a fresh lookup. For
     * example, getName("2") gives the assist-data label, while "4" or null match nothing and give
     * null.
     */
    public static String getName(String value) {
        String name = null;
        for (AuxPtyValueTypeEnum status : values()) {
            if (status.getValue().equals(value)) {
                name = status.name;
                break;
            }
        }
        return name;
    }
}
