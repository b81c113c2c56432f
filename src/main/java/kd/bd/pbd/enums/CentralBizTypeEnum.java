/*
 * Enumerates the centralized-purchase flow types, each with a stored code and a name localized
 * through MultiLangEnumBridge each time getName runs.
 */
package kd.bd.pbd.enums;

import kd.bd.master.enums.MultiLangEnumBridge;

/**
 * 集中采购流程分类
 */
public enum CentralBizTypeEnum {

    /**
     * 不限
     */
    UN_LIMIT("0", new MultiLangEnumBridge("不限", "CentralBizTypeEnum_0", "bd-pbd-common")),

    /**
     * 寻源
     */
    SOURCING("1", new MultiLangEnumBridge("寻源", "CentralBizTypeEnum_1", "bd-pbd-common")),

    /**
     * 采购执行
     */
    PURCHASE("2", new MultiLangEnumBridge("采购执行", "CentralBizTypeEnum_2", "bd-pbd-common"));

    private String val;

    private MultiLangEnumBridge bridge;

    CentralBizTypeEnum(String val, MultiLangEnumBridge bridge) {
        this.val = val;
        this.bridge = bridge;
    }

    public String getVal() {
        return this.val;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * 通过值查询名称，未匹配时返回空字符串
     */
    public static String getNameByValue(String val) {
        // Linear scan calling equals on each constant's code, so a null argument matches nothing
        // and gives the empty string.
        for (CentralBizTypeEnum bizType : values()) {
            if (bizType.getVal().equals(val)) {
                return bizType.getName();
            }
        }
        return "";
    }
}
