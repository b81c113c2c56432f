/*
 * Lists the outcomes of organization uniqueness checks by number, by name and by name with ID
 * card, plus variants for staged bills that are refused on submit; the constants carry no fields
 * or codes.
 */
package kd.bd.master.enums;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum MasterUniquenessError {
    /**
     * 机构编号不存在
     */
    ORGNOEXIST,
    /**
     * 机构编号已存在
     */
    ORGNUMBEREXIT,
    /**
     * 机构名称已存在
     */
    ORGNAMEEXIT,
    /**
     * 机构名称与身份证号组合已存在
     */
    NAMEANDIDCARDEXIT,
    /**
     * 身份证号码不存在
     */
    IDCARDNOEXIST,

    /**
     * 机构编号已存在，提交使用的暂存单据不予提交
     */
    ORGNUMBEREXITSUMBIT,
    /**
     * 机构名称已存在，提交使用的暂存单据不予提交
     */
    ORGNAMEEXITSUMBIT,
    /**
     * 机构名称与身份证号组合已存在，提交使用的暂存单据不予提交
     */
    NAMEANDIDCARDEXITSUMBIT
}
