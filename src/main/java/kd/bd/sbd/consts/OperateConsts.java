/*
 * Operation keys for form actions, from save and audit through adding and deleting entry rows for
 * linkman, bank and line-type entries.
 */
package kd.bd.sbd.consts;

import kd.sdk.annotation.SdkDeprecated;

/**
 * The strings shared with OperationKeyConst, such as save, delete, submit and audit, are
 * identical, so a key taken from either class matches the same operation.
 */
@SdkDeprecated
public class OperateConsts {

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
	public static final String OP_NEWENTRY_LINKMAN = "newentry_linkman";
	public static final String OP_DELETEENTRY_LINKMAN = "deleteentry_linkman";
	public static final String OP_NEWENTRY_BANK = "newentry_bank";
	public static final String OP_DELETEENTRY_BANK = "deleteentry_bank";
	/**
	 * Unlike the OP_ keys, this value carries a bar_ prefix, so it matches a toolbar item key
	 * rather than an operation key.
	 */
	public static final String BARITEM_BATCHUPDATE = "bar_batchupdate";
	public static final String OP_NEW_LINE_TYPE_ENTRY = "newlinetypeentry";
	public static final String OP_DEL_LINE_TYPE_ENTRY = "dellinetypeentry";

}
