/*
 * Maps the bill status codes "A", "B" and "C" to multilingual labels for saved, submitted and
 * audited bills; getDescByCode converts a stored code back to its label.
 */
package kd.bd.master.enums;

import kd.sdk.annotation.SdkPublic;

/**
 * 单据状态
 */
@SdkPublic
public enum StatusEnum {

    /**
     * 未提交
     */
    SAVE("A", new MultiLangEnumBridge("暂存","StatusEnum_1", "bd-master-common")),

    // 已提交但未审核的单据
    /**
     * 已提交
     */
    SUBMIT("B", new MultiLangEnumBridge("已提交", "StatusEnum_2", "bd-master-common")),


    /**
     * 已审核
     */
    AUDIT("C", new MultiLangEnumBridge("已审核", "StatusEnum_3", "bd-master-common"));

    private String code;

    private MultiLangEnumBridge bridge;

    StatusEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return this.code;
    }

    public String getDescription() {
        return this.bridge.loadKDString();
    }

    /**
     * 通过code查询描述，未匹配时返回空字符串
     */
    public static String getDescByCode(String code) {
        String result = "";
        for (StatusEnum statusEnum : values()) {
            // The lookup is exact and case-sensitive, so "b" finds nothing and returns the empty
            // string while "B" returns the submitted label; a null code throws
            // NullPointerException.
            if (code.equals(statusEnum.getCode())) {
                result = statusEnum.getDescription();
                break;
            }
        }
        return result;

    }

}
