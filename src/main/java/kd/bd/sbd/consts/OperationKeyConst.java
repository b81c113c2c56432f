/*
 * Operation keys for the document life cycle: new, draft, save, delete, submit and unsubmit, audit
 * and unaudit, disable and enable.
 */
package kd.bd.sbd.consts;

import kd.sdk.annotation.SdkDeprecated;

/**
 * The save, delete, submit and audit strings match those in OperateConsts, so keys from the two
 * classes compare equal.
 */
@SdkDeprecated
public class OperationKeyConst {

    // 新建
    public static final String OP_NEW = "new";

    // 暂存
    public static final String OP_DRAFT = "draft";

    // 保存
    public static final String OP_SAVE = "save";

    // 删除
    public static final String OP_DELETE = "delete";

    // 提交
    public static final String OP_SUBMIT = "submit";

    // 撤销
    public static final String OP_UNSUBMIT = "unsubmit";

    // 审核
    public static final String OP_AUDIT = "audit";

    // 反审
    public static final String OP_UNAUDIT = "unaudit";

    // 禁用
    public static final String OP_DISABLE = "disable";

    // 启用
    public static final String OP_ENABLE = "enable";


}
