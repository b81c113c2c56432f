/*
 * Lists the keys used for material data: unit conversion fields, material fields, per-function
 * enable flags, operation, toolbar and callback names, and the tab page keys for each
 * business-information page. The class extends MasterDataConst and redeclares PROP_ID,
 * PROP_CREATEORG, PROP_NAME, PROP_STATUS, PROP_ENABLE, PROP_GROUP, PROP_NUMBER and
 * PGCACHE_CREATEORG with identical values; static fields are hidden, not overridden, so the class
 * named in a reference picks the field. The String constants are inlined by the compiler, while
 * MATERIAL_MBFLBZ is a boxed Long read at run time.
 */
package kd.bd.master.consts;

/**
 * Inheriting from MasterDataConst lets material code reach the shared keys, such as PROP_COUNTRY,
 * through MaterialConst.
 */
public class MaterialConst extends MasterDataConst{
	/**
	 *  单位
	 */
	public static final String MEASUREUNITID = "measureunitid";
	
	/**
	 *  分母
	 */
	public static final String DENOMINATOR = "denominator";
	
	/**
	 * 分子
	 */
	public static final String NUMERATOR = "numerator";
	
	/**
	 * 换算类型
	 */
	public static final String CONVERTTYPE = "converttype";
	
	/**
	 * 应用场景
	 */
	public static final String APPSCEN = "appscen";
	
	/**
	 * 精度
	 */
	public static final String PRECISION = "precision";

	/**
	 * 换算类型--固定
	 */
	public static final String CONVERTTYPE_FIX = "1";

	/**
	 * 换算类型--浮动
	 */
	public static final String CONVERTTYPE_FLOAT = "2";

	/**
	 * Same value as PROP_MATERIALID below; the two fields are independent, so editing one leaves
	 * the other at materialid.
	 */
	public static final String MATERIALID = "materialid";

	/**
	 * Unit conversion id key, listed with the measureunitid, numerator, denominator and
	 * converttype keys above.
	 */
	public static final String UNITCONVERTID = "unitconvertid";

	/**
	 * 物料字段
	 */
	public final static String PROP_MATERIAL = "material";

	/**
	 * 物料字段
	 */
	public final static String PROP_MATERIALID = "materialid";

	/**
	 * ID
	 */
	public final static String PROP_ID = "id";

	/**
	 * 创建组织
	 */
	public final static String PROP_CREATEORG = "createorg";

	/**
	 * 使用组织
	 */
	public final static String PROP_USEORG = "useorg";

	/**
	 * 物料名称
	 */
	public final static String PROP_NAME = "name";

	/**
	 * 状态
	 */
	public final static String PROP_STATUS = "status";
    
	/**
	 * 启用
	 */
	public final static String PROP_ENABLE = "enable";

	/**
	 * 采购单位
	 */
	public final static String PROP_PURCHASEUNITID = "purchaseunitid";
	/**
	 * 采购组织
	 */
	public final static String PROP_PURCHASEORGID = "purchaseorgid";
	/**
	 * 采购员
	 */
	public final static String PROP_PURCHASERID = "purchaserid";
	/**
	 * 基本单位
	 */
	public final static String PROP_BASEUNIT = "baseunit";
	/**
	 * 物料属性
	 */
	public final static String PROP_MATERIALTYPE = "materialtype";
	/**
	 * 供应商
	 */
	public final static String PROP_SUPPLIERID = "supplierid";
	/**
	 * 采购信息
	 */
	public final static String PROP_PURCHASEINFOID = "purchaseinfoid";

	/**
	 * 序列号
	 */
	public final static String PROP_ENABLESERIAL = "enableserial";
	/**
	 * 序列号管理单位
	 */
	public final static String PROP_SERIALMU = "serialmu";
	/**
	 * 生成申请单
	 */
	public final static String PROP_ISOUTPUTREQUEST = "isoutputrequest";
	
	/**
	 * 物料旧编码
	 */
	public final static String PROP_OLDNUMBER = "oldnumber";
	/**
	 * 物料分组
	 */
	public final static String PROP_GROUP = "group";

	/**
	 * 物料编码
	 */
	public final static String PROP_NUMBER = "number";

	/**
	 * 集团物料标准
	 */
	public final static String PROP_STANDARD = "standard";

	/**
	 * 物料业务属性启用标记--采购
	 */
	public final static String PROP_ENABLEPUR = "enablepur";

	/**
	 * 物料业务属性启用标记--销售
	 */
	public final static String PROP_ENABLESALE = "enablesale";

	/**
	 * 物料业务属性启用标记--库存
	 */
	public final static String PROP_ENABLEINV = "enableinv";

	/**
	 * 物料业务属性启用标记--生产
	 */
	public final static String PROP_ENABLEEPRODUCT = "enableproduct";

	/**
	 * 物料业务属性启用标记--资产
	 */
	public final static String PROP_ENABLEASSET = "enableasset";

	/**
	 * 物料业务属性启用标记--委外
	 */
	public final static String PROP_ENABLEOUTSOURCE = "enableoutsource";

	/**
	 * 物料业务属性启用标记--受托
	 */
	public final static String PROP_ENABLETRUSTEE = "enabletrustee";

	/**
	 * 物料业务属性启用标记--寄售
	 */
	public final static String PROP_ENABLECONSIGN = "enableconsign";

	/**
	 * 物料业务属性启用标记--供应商寄售
	 */
	public final static String PROP_ENABLEVMI = "enablevmi";

	/**
	 * 物料业务属性启用标记--质检
	 */
	public final static String PROP_ENABLEINSPECT = "enableinspect";

	/**
	 * 物料分组基础资料
	 */
	public static final Long MATERIAL_MBFLBZ = 730148448254487552L;

	/**
	 * 辅助属性
	 */
	public final static String PROP_AUXPTYUNIT = "auxptyunit";

	/**
	 * Flag key for auxiliary property use, next to PROP_AUXPTYUNIT above and the PROP_AUXPTY entry
	 * field below.
	 */
	public final static String PROP_ISUSEAUXPTY = "isuseauxpty";
	
	/**
	 * 物料公用缓存key
	 */
	public final static String PGCACHE_CREATEORG = "createOrg";

	/** 暂停 */
	public static final String OP_DISABLE = "disable";

	/** 物料申请，提交 */
	public static final String OP_SUBMIT = "submit";

	/**
	 * 暂停人
	 */
	public final static String PROP_DISABLER = "disabler";

	/**
	 * 暂停时间
	 */
	public final static String PROP_DISABLEDATE = "disabledate";
	
	/**
	 * 辅助属性分录字段
	 */
	public final static String PROP_AUXPTY = "auxpty";
	
	/**
	 * The value prefix need not match the name prefix: btn_batchgroup sits under a BARITEM_ name
	 * and tbldel under a BTN_ name.
	 */
	public final static String BARITEM_BATCHGROUP = "btn_batchgroup";

	public final static String BTN_DELETE = "tbldel";

	/**
	 * 物料批量删除权限项
	 */
	public static final String DELETE_PERM = "4715e1f1000000ac";

	/**
	 * 从分组引入物料回调
	 */
	public static final String MATERIALGROUP_CALLBACK = "importGroupCallback";

	/**
	 * Callback keys use mixed case, unlike the lowercase field keys; String.equals is
	 * case-sensitive, so the exact case must be kept.
	 */
	public static final String BD_CTRLCHANGE_CHANGE_CONFIRM = "bdctrlchangeConfirm";

	public static final String ORGPERM_CHANGE_CALLBACK = "permChangeCallBack";

	/**
	 * 物料基础资料--参数
	 */
	public final static String ISMATERIALPRECISIONENABLE = "ismaterialprecisionenable";
	
	/**
	 * 服务属性，物料标识
	 */
	public final static String PROP_SERVICEATTRIBUTE = "serviceattribute";
	
	/**
	 * 配置属性分录字段 -- 物料扩展字段
	 */
	public final static String PROP_CONFIGPROPERTIES = "configproperties";

	/**
	 * 配置属性关联物料，物料扩展字段
	 */
	public final static String PROP_RELCONFIGMATERIAL = "relconfigmaterial";
	
	/**
	 * 规格型号是否为变式物料,物料扩展字段
	 */
	public final static String PROP_ISVARIANT = "isvariant";

	/**
	 * 物料主业务组织信息单据标识--库存
	 */

	public final static String                   TABPAGEAP_INVENTORY   = "inventoryinfo";

	/**
	 * 物料主业务组织信息单据标识--采购
	 */
	public final static String                   TABPAGEAP_PURCHASE   = "purchaseinfo";

	/**
	 * 物料主业务组织信息单据标识--销售
	 */
	public final static String                   TABPAGEAP_SAL   = "salinfo";

	/**
	 * 物料主业务组织信息单据标识--生产
	 */
	public final static String                   TABPAGEAP_MFT        = "mftinfo";

	/**
	 * 物料主业务组织信息单据标识--质量
	 */
	public final static String                   TABPAGEAP_INSPECTINFO     = "inspectinfo";

	/**
	 * 物料主业务组织信息单据标识--计划
	 */
	public final static String                   TABPAGEAP_CAL        = "calinfo";
	/**
	 * 物料主业务组织信息单据标识--计划
	 */
	public final static String                   TABPAGEAP_PLAN        = "planinfo";

	/**
	 * 物料农产品、扣除率字段
	 */
	public final static String PROP_FARMPRODUCTS = "farmproducts";
	/**
	 * Shares the comment above with PROP_FARMPRODUCTS: the two keys name the farm-product flag and
	 * its deductible rate.
	 */
	public final static String PROP_DEDUCTIBLERATE = "deductiblerate";

	/**
	 * 物料成套件字段
	 */
	public final static String PROP_SUITE = "suite";
}
