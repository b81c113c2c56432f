/*
 * Keys for the lot master data form: header fields for material, supplier, supplier lot, in-stock
 * date, lot status and the creator and modifier trail, the lot detail entry with its produce and
 * expiry dates, and the linked-bill list control.
 */
package kd.bd.sbd.consts;

public class LotModel extends SbdConst {
	//批号主档
	public static final String HEAD_MATERIAL            = "material";
	public static final String HEAD_MATERIALNAME        = "materialname";
	public static final String HEAD_SUPPLIER            = "supplier";
	public static final String HEAD_SUPPLIERLOT         = "supplierlot";
	public static final String HEAD_INSTOCKDATE         = "instockdate";
	public static final String HEAD_LOTSTATUS           = "lotstatus";
	public static final String HEAD_CREATOR             = "creator";
	public static final String HEAD_CREATETIME          = "createtime";
	public static final String HEAD_MODIFIER            = "modifier";
	public static final String HEAD_MODEIFYTIME         = "modifytime";
	//批号明细
	public static final String ENTRYENTITY              = "entryentity";
	/**
	 * These two keys are entry columns, so they are read from each row of ENTRYENTITY rather than
	 * from the header.
	 */
	public static final String ENTRY_PRODUCEDATE        = "producedate";
	public static final String ENTRY_EXPIRYDATE         = "expirydate";
	//批号单据关联
	public static final String BILLLISTAP               = "billlistap";


}
