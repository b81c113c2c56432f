/*
 * Defines operation keys for base-data forms and is marked @SdkDeprecated; each key is a literal
 * String constant that the compiler inlines into callers.
 */
package kd.bd.master.consts;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 基础数据需要的操作常量
 */
@SdkDeprecated
public class OperateConsts {

    /**
     * Standard form operations; OP_SUBMIT and OP_DISABLE have the same values as the MaterialConst
     * fields of the same names.
     */
    public static final String OP_SAVE = "save";
    public static final String OP_DELETE = "delete";
    public static final String OP_SUBMIT = "submit";
    public static final String OP_UNSUBMIT = "unsubmit";
    public static final String OP_AUDIT = "audit";
    public static final String OP_UNAUDIT = "unaudit";
    public static final String OP_NEW = "new";
    public static final String OP_SAVEANDNEW = "saveandnew";
    public static final String OP_COPY = "copy";
    public static final String OP_COLSE = "close";
    public static final String OP_MODIFY = "modify";
    public static final String OP_REFRESH = "refresh";
    public static final String OP_CHANGE = "change";
    public static final String OP_ENABLE = "enable";
    public static final String OP_DISABLE = "disable";


    /**
     * Entry row operations come as newentry_/deleteentry_ pairs for the linkman, bank and tax
     * entries.
     */
    public static final String OP_NEWENTRY_LINKMAN = "newentry_linkman";
    public static final String OP_DELETEENTRY_LINKMAN = "deleteentry_linkman";
    public static final String OP_NEWENTRY_BANK = "newentry_bank";
    public static final String OP_DELETEENTRY_BANK = "deleteentry_bank";
    public static final String OP_IMPORTDATA = "importdata";
    public static final String OP_BUILDBIZINFO = "buildbizinfo";
    public static final String OP_NEWENTRY_TAX = "newentry_tax";
    public static final String OP_DELETEENTRY_TAX = "deleteentry_tax";

    /**
     * 弹框选择往来单位操作
     */
    public static final String OP_CHANGEBIZPARTNER = "changebizpartner";
    public static final String OP_CHANGE_INTERNAL_COMPANY = "changeinternal_company";
    public static final String OP_CHANGE_UNITINFO = "changeunitinfo";
    public static final String OP_SHOW_BIZINFO ="showbizinfo";


}
