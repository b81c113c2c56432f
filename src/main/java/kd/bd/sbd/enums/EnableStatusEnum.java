/*
 * Enable status with code 1 for enabled and 0 for disabled, each with a label loaded through
 * ResManager.
 */
package kd.bd.sbd.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum EnableStatusEnum {
    /**
     * 可用
     */
    ENABLE(getEnableName(), "1"),
    /**
     * 禁用
     */
    DISABLE(getDisableName(), "0");

    private String name;
    private String value;

    /**
     * The name argument is evaluated when the enum class initializes, so the stored label is the
     * text loaded at that moment.
     */
    EnableStatusEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    private static String getEnableName() {
        return ResManager.loadKDString("可用", "EnableStatusEnum_0", "bd-sbd-common");
    }

    private static String getDisableName() {
        return ResManager.loadKDString("禁用", "EnableStatusEnum_1", "bd-sbd-common");
    }

    /**
     * Switches on this constant to reload its label on each call. Neither constant reaches the
     * empty default.
     */
    private String getEnumName() {
        switch (EnableStatusEnum.this) {
            case ENABLE:
                return getEnableName();
            case DISABLE:
                return getDisableName();
            default:
                return "";
        }
    }

        public String getName() {
            return getEnumName();
        }

    public String getValue() {
        return value;
    }


    /**
     * Returns the label stored at initialization for code "1" or "0". Any other code, including
     * null, gives null.
     */
    public static String getName(String value) {
        String name = null;

        for(EnableStatusEnum status : EnableStatusEnum.values()) {
            if(status.getValue().equals(value)) {
                name = status.name;
                break;
            }
        }
        return name;
    }
}
