/*
 * Partner unit types, each carried as a one-digit string code from "1" to "5" and returned by
 * getValue.
 */
package kd.bd.master.enums;

/**
 * 往来单位类型
 */
public enum PartnerType {

    /**
     * 法人企业
     */
    CORPORATEENTERPRISES("1"),
    /**
     * 非法人企业
     */
    NOCORPORATEENTERPRISES("2"),
    /**
     * 非企业单位
     */
    NONENTERPRISEUNIT("3"),
    /**
     * 个人
     */
    PERSON("4"),
    /**
     * 个体户
     */
    INDIVIDUALHOUSEHOLD("5");

    private String value;

    PartnerType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
