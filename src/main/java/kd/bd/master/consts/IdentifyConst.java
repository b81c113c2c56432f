/*
 * Holds string keys that name the entity and form models and the entry (sub-table) collections
 * used for supplier, customer, business-partner, material, measure-unit and platform data. Every
 * field is a public static final String with a literal value, so the Java compiler inlines each
 * value into the classes that read it, and a changed value reaches those classes only after they
 * are recompiled. Most values are the constant name in lower case, but ENTRY_AUXPTYENTRY,
 * ENTRY_MATERIALUNITENTITY, KEY_BOS_OPERATIONRESULT and BD_MATERIAL_BIZINFO_LIST are not, so a key
 * cannot be rebuilt from a constant's name.
 */
package kd.bd.master.consts;

/**
 * 实体标识常量
 */
public class IdentifyConst {

	/**
	 * 供应商
	 */
	public static final String BD_SUPPLIER = "bd_supplier";
	/**
	 * 全局供应商组
	 */
	public static final String BD_SUPPLIERGROUP = "bd_suppliergroup";
	/**
	 * 供应商组明细
	 */
	public static final String BD_SUPPLIERGROUPDETAIL = "bd_suppliergroupdetail";
	/**
	 * 供应商组标准
	 */
	public static final String BD_SUPPLIERGROUPSTANDARD = "bd_suppliergroupstandard";
	/**
	 * 供应商地点
	 */
	public static final String BD_SUPPLIERSITE = "bd_suppliersite";

	/**
	 * 客户
	 */
	public static final String BD_CUSTOMER = "bd_customer";
	/**
	 * 客户地点
	 */
	public static final String BD_CUSTOMERSITE = "bd_customersite";

	/**
	 * Customer group keys follow the same three-part pattern as the supplier ones above: the group
	 * itself, its detail entity and its standard.
	 */
	public static final String BD_CUSTOMERGROUP = "bd_customergroup";

	public static final String BD_CUSTOMERGROUPDETAIL = "bd_customergroupdetail";

	public static final String BD_CUSTOMERGROUPSTANDARD = "bd_customergroupstandard";

	/**
	 * Business-partner entity key, followed by the separate key for its unit-code entity.
	 */
	public static final String BD_BIZPARTNER = "bd_bizpartner";

	public static final String BD_BIZPARTNERUNITCODE = "bd_bizpartnerunitcode";

	public static final String BD_ADDRESS = "bd_address";

	public static final String BD_GROUPTREE = "bd_grouptree";

	/**
	 * Material keys: the material itself, then its group detail, group and group standard,
	 * mirroring the supplier and customer group triples.
	 */
	public static final String BD_MATERIAL = "bd_material";

	public static final String BD_MATERIALGROUPDETAIL = "bd_materialgroupdetail";

	public static final String BD_MATERIALGROUP = "bd_materialgroup";

	public static final String BD_MATERIALGROUPSTANDARD = "bd_materialgroupstandard";

	public static final String BD_MULTIMEASUREUNIT = "bd_multimeasureunit";

	public static final String BD_MEASUREUNITCONV = "bd_measureunitconv";

	public static final String BD_MEASUREUNITS = "bd_measureunits";

	public static final String BD_DESIGNATEPURPOSE = "bd_designatepurpose";

	/**
	 * Status entity keys; the Long id of each normal-status record is kept separately in
	 * SupplierStatusConst and CustomerStatusConst.
	 */
	public static final String BD_SUPPLIERSTATUS = "bd_supplierstatus";

	public static final String BD_CUSTOMERSTATUS = "bd_customerstatus";

	/**
	 * Unlike the bd_ keys around it, this value and INTE_TIMEZONE below carry other prefixes
	 * (bos_, inte_), matching the prefix in their constant names.
	 */
	public static final String BOS_BIZPARTNERUSER = "bos_bizpartneruser";

	public static final String BD_INSERTENTRY = "bd_insertentry";

	public static final String INTE_TIMEZONE = "inte_timezone";

	public static final String BD_APPLICATIONMATERIALS = "bd_applicationmaterials";

	public static final String BD_COLSTREE_SELECT = "bd_colstree_select";

	public static final String BD_PROPERTIESCONFIG = "bd_propertiesconfig";

	/**
	 * 联系人分录
	 */
	public static final String ENTRY_LINKMAN = "entry_linkman";

	/**
	 * 银行账号信息
	 */
	public static final String ENTRY_BANK = "entry_bank";

	/**
	 * 其它地址
	 */
	public static final String ENTRY_ADDRESS = "entry_address";
	/**
	 * 地点分录
	 */
	public static final String ENTRY_SITE = "entry_site";

	/**
	 * 曾用名
	 */
	public static final String ENTRY_FORMERNAME = "entry_formername";

	/**
	 * 标准分组 -- 供应商、客户、物料
	 */
	public static final String ENTRY_GROUPSTANDARD = "entry_groupstandard";

	/**
	 * 辅助属性 -- 物料
	 */
	public static final String ENTRY_AUXPTYENTRY = "auxptyentry";

	/**
	 * 计量单位换算表标识
	 */

	public static final String	ENTRY_MATERIALUNITENTITY	= "entryentity";


	/**
	 * 物料主业务组织信息单据标识
	 */
	public static final String	BD_MATERIALINVENTORYINFO	= "bd_materialinventoryinfo";

	/**
	 * 物料采购信息
	 */
	public static final String	BD_MATERIALPURCHASEINFO	= "bd_materialpurchaseinfo";

	/**
	 * 物料销售信息
	 */
	public static final String	BD_MATERIALSALINFO	= "bd_materialsalinfo";

	/**
	 * 物料生产信息
	 */
	public static final String	BD_MATERIALMFTINFO	= "bd_materialmftinfo";

	/**
	 * 物料质量信息
	 */
	public static final String	BD_INSPECT_CFG	= "bd_inspect_cfg";

	/**
	 * 物料计划信息
	 */
	public static final String	BD_MATERIALCALINFO	= "bd_materialcalinfo";
	/**
	 * 物料MPS/MRP运算信息
	 */
	public static final String	MPDM_MATERIALPLAN		= "mpdm_materialplan";

	/**
	 * Batch update field key, separate from the material batch-change parameter key
	 * BD_MATERIALBGPARAM further down.
	 */
	public static final String BD_BATCHUPDFIELD = "bd_batchupdfield";

	/**
	 * 标准行政区划
	 */
	public static final String BD_ADMINDIVISION = "bd_admindivision";

	/**
	 * 树形列表F7
	 */
	public static final String BOS_TREELISTF7 = "bos_treelistf7";

	/**
	 * 操作结果标识
	 */
	public static final String KEY_BOS_OPERATIONRESULT = "bos_operationresult";

	/**
	 * 用户模型标识
	 */
	public static final String BOS_USER = "bos_user";

	/**
	 * 组织结构标识
	 */
	public static final String BOS_ORG_STRUCTURE = "bos_org_structure";

	/**
	 * 组织模型标识
	 */
	public static final String BOS_ORG = "bos_org";

	/**
	 * 基础数据模型标识
	 */
	public static final String BOS_ASSISTANTDATA_DETAIL = "bos_assistantdata_detail";

	/**
	 * 业务对象模型
	 */
	public static final String BOS_ENTITYOBJECT = "bos_entityobject";

	/**
	 * 物料分组
	 */
	public static final String BD_PRODUCTGROUP = "bd_productgroup";

	/**
	 * 物料主数据云标识
	 */
	public static final String BD_PRODUCTSUMMARY = "bd_productsummary";

	/**
	 * Kept as the literal bd_malsupplier, a value distinct from BD_SUPPLIER, so the two keys are
	 * not interchangeable.
	 */
	public static final String BD_MALSUPPLIER = "bd_malsupplier";

	/**
	 * 税务登记信息标识
	 */
	public static final String ENTRY_TAX = "entry_tax";

	/**
	 * Validator configuration key, placed ahead of the group-standard and control configuration
	 * keys that follow.
	 */
	public static final String BD_VALIDATORCFG = "bd_validatorcfg";

	/**
	 * 供应商组、客户组标准设置
	 */
	public static final String BD_GROUPSTANDARDSET = "bd_groupstandardset";

	/**
	 * 物料批量变更参数表
	 */
	public static final String BD_MATERIALBGPARAM = "bd_materialbgparam";

	/**
	 * 单据查询控制字段配置
	 */
	public static final String BD_BILLQUERYCONTROL = "bd_billquerycontrol";

	/**
	 * 单据的字段、菜单权限控制配置
	 */
	public static final String BD_BILLOPCONTROL = "bd_billopcontrol";

	/**
	 * 物料计划标识
	 */
	public static final String BD_MATERIALPLAN = "bd_materialplan";

	/**
	 * The value is bd_material_bizinfolist, with no underscore between biz and info, so it differs
	 * from the constant name in lower case.
	 */
	public static final String BD_MATERIAL_BIZINFO_LIST = "bd_material_bizinfolist";
}
