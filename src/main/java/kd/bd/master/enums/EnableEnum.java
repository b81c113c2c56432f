/*
 * Pairs the stored enable flag codes "1" and "0" with multilingual labels; callers read a
 * constant's code, fetch its label through its bridge, or turn a raw code into a label with
 * getDescByCode.
 */
package kd.bd.master.enums;

import kd.sdk.annotation.SdkPublic;

/**
 * 是否可用
 */
@SdkPublic
public enum EnableEnum {

    /**
     * 可用
     */
    ENABLE("1", new MultiLangEnumBridge("可用", "EnableEnum_1", "bd-master-common")),
    /**
     * 不可用
     */
    DISABLE("0", new MultiLangEnumBridge("禁用", "EnableEnum_2", "bd-master-common"));

    private String code;

    private MultiLangEnumBridge bridge;

    EnableEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return this.code;
    }

    public String getDescription() {
        return bridge.loadKDString();
    }

    /**
     * 通过code查询描述，未匹配时返回空字符串
     */
    public static String getDescByCode(String code) {
        String result = "";
        for (EnableEnum statusEnum : values()) {
            // The comparison calls equals on the argument, so a null code throws
            // NullPointerException; for example "0" stops the scan at DISABLE.
            if (code.equals(statusEnum.getCode())) {
                result = statusEnum.getDescription();
                break;
            }
        }
        return result;

    }

}
