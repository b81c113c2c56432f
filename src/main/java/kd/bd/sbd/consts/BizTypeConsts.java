/*
 * Fixed ids of the VMI and asset business types for purchase receipt, purchase return and material
 * issue, held as boxed Long values.
 */
package kd.bd.sbd.consts;

import kd.sdk.annotation.SdkDeprecated;

/**
 * These are Long objects, so compare them with equals or after unboxing. Using == between two Long
 * objects compares references and can fail for values this large.
 */
@SdkDeprecated
public class BizTypeConsts {
	/**
	 * 业务类型：VMI采购入库
	 */
	public static final Long BIZTYPE_PURIN_VMI = 688852433954466816L;
	/**
	 * 业务类型：VMI采购退料
	 */
	public static final Long BIZTYPE_PURINRETURN_VMI = 691915699186345984L;
	/**
	 * 业务类型：VMI生产领料
	 */
	public static final Long BIZTYPE_MOUT_VMI = 688864427902299136L;
	/**
	 * 业务类型：VMI生产退料
	 */
	public static final Long BIZTYPE_MOUTRETURN_VMI = 688864617560337408L;

	/**
	 * 业务类型：资产采购入库
	 */
	public static final Long BIZTYPE_PURIN_ASSET = 422860896797212672L;
	/**
	 * 业务类型：资产采购退料
	 */
	public static final Long BIZTYPE_PURINRETURN_ASSET = 691914634286114816L;
	/**
	 * 业务类型：资产维修领料
	 */
	public static final Long BIZTYPE_MROUT_ASSET = 744839743401113600L;
}
