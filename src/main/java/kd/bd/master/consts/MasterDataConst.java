/*
 * Gathers property keys shared by master-data entities: identity, naming, organisation,
 * business-partner registration details, entry fields for linkmen, bank accounts, former names and
 * tax data, plus parameter and cache keys. MaterialConst and SupplierConst extend this class, so
 * these keys are reachable through either subclass name. Several concepts have more than one key
 * with distinct values, such as registeredcapital, regcapital and curegcapital, or the date pairs
 * startdate/enddate, effectivedate/expirydate and effectivedt/expirydt, so the key must match the
 * entity that holds the field.
 */
package kd.bd.master.consts;

/**
 * 引用类型业务对象(主数据)通过实体annotation和Bizpartner引用实现
 * 属性统一在主数据中定义以供子类使用
 */
public class MasterDataConst {
	/**
	 * 主键id
	 */
	public final static String PROP_ID = "id";

	/**
	 * 主数据字段
	 */
	public final static String PROP_MASTERID = "masterid";

	/**
	 * 往来单位字段
	 */
	public final static String PROP_BIZPARTNER = "bizpartner";

	/**
	 * 供应商编号
	 */
	public final static String PROP_NUMBER = "number";

	/**
	 * 供应商名称
	 */
	public final static String PROP_NAME = "name";

	/**
	 * 供应商简称
	 */
	public final static String PROP_SIMPLENAME = "simplename";

	/**
	 * 供应商拼音
	 */
	public final static String SIMPLE_PINYIN = "simplepinyin";

	/**
	 * 控制策略
	 */
	public final static String PROP_CTRLSTRATEGY = "ctrlstrategy";

	/**
	 * 创建组织
	 */
	public final static String PROP_CREATEORG = "createorg";

	/**
	 * 业务职能
	 */
	public final static String PROP_BIZFUNCTION = "bizfunction";

	/**
	 * 归属组织
	 */
	public final static String PROP_ORG = "org";

	/**
	 * 供应商状态
	 */
	public final static String PROP_STATUS = "status";

	/**
	 * 启用标记
	 */
	public final static String PROP_ENABLE = "enable";

	/**
	 * 往来单位类型
	 */
	public final static String PROP_TYPE = "type";

	/**
	 * 所属国家
	 */
	public final static String PROP_COUNTRY = "country";

	/**
	 * 地址
	 */
	public final static String PROP_FADDRESS = "faddress";

	/**
	 * 电话
	 */
	public final static String PROP_PHONE = "phone";

	/**
	 * 统一社会编码码
	 */
	public final static String PROP_UNIFORMSOCIALCREDITCODE = "uniformsocialcreditcode";

	/**
	 * 纳税人识别号
	 */
	public final static String PROP_FTAXREGNUM = "ftaxregnum";

	/**
	 * 法人代表
	 */
	public final static String PROP_FREPRESENTATIVE = "frepresentative";

	/**
	 * 业务范围
	 */
	public final static String PROP_FBIZSCOPE = "fbizscope";

	/**
	 * 注册资本（原币）
	 */
	public final static String PROP_REGISTEREDCAPITAL = "registeredcapital";

	/**
	 * 成立日期
	 */
	public final static String PROP_ESTABLISHMENTDATE = "establishmentdate";

	/**
	 * 注册资本（原币）
	 */
	public final static String PROP_REGCAPITAL = "regcapital";

	/**
	 * 成立日期
	 */
	public final static String PROP_ESTABLISHDATE = "establishdate";

	/**
	 * 经营期限
	 */
	public final static String PROP_BUSINESSTERM = "businessterm";

	/**
	 * 经营范围
	 */
	public final static String PROP_BUSINESSSCOPE = "businessscope";

	/**
	 * 邮政编码
	 */
	public final static String PROP_POSTAL_CODE = "postal_code";

	/**
	 * 身份证号
	 */
	public final static String PROP_IDNO = "idno";

	/**
	 *内部公司
	 */
	public final static String PROP_CHKISINTERNALCOMPANY = "chkisinternalcompany";

	/**
	 *内部公司
	 */
	public final static String PROP_INTERNAL_COMPANY = "internal_company";

	/**
	 *地址
	 */
	public final static String PROP_BIZPARTNER_ADDRESS = "bizpartner_address";

	/**
	 *电话
	 */
	public final static String PROP_BIZPARTNER_PHONE = "bizpartner_phone";

	/**
	 * 社会信用代码
	 */
	public final static String PROP_SOCIETYCREDITCODE = "societycreditcode";

	/**
	 *税务登记证号
	 */
	public final static String PROP_TX_REGISTER_NO = "tx_register_no";
	/**
	 * 法人代表
	 */
	public final static String PROP_ARTIFICIALPERSON = "artificialperson";

	/**
	 * 供应商分组
	 */
	public final static String PROP_GROUP = "group";

	/**
	 * 供应商分组
	 */
	public final static String PROP_GROUPSTANDARD = "groupstandard";


	/**
	 * 创建人
	 */
	public final static String PROP_CREATOR = "creator";
	/**
	 * 修改人
	 */
	public final static String PROP_MODIFIER = "modifier";

	/**
	 * 创建时间
	 */
	public final static String PROP_CREATETIME = "createtime";
	/**
	 * 修改时间
	 */
	public final static String PROP_MODIFYTIME = "modifytime";

	/**
	 * 分录序列
	 */
	public final static String PROP_ENTRY_SEQ = "seq";

	/**
	 * 默认联系人
	 */
	public final static String PROP_ENTRY_DEFAULT_LINKMAN = "isdefault_linkman";

	/**
	 * 无效
	 */
	public final static String PROP_ENTRY_INVALID_LINKMAN = "invalid";

	/**
	 *关联地址
	 */
	public final static String PROP_ENTRY_ASSOCIATEDADDRESS_LINKMAN = "associatedaddress";

	/**
	 * 删除标识
	 */
	public final static String PROP_ENTRY_DELETEIDENTITY_LINKMAN = "deleteidentity";

	/**
	 *国际区号
	 */
	public final static String PROP_ENTRY_PHONECODE_LINKMAN = "phonecode";

	/**
	 * 默认银行账号
	 */
	public final static String PROP_ENTRY_DEFAULT_BANK = "isdefault_bank";

    /**
     * 银行账号
     */
    public final static String PROP_ENTRY_BANKACCOUNT = "bankaccount";

	/**
	 * 开户银行
	 */
	public final static String PROP_ENTRY_BANKACCOUNTNAME = "accountname";

	/**
	 * 银行地址
	 */
	public final static String PROP_ENTRY_BANK_BANK = "bank";

	/**
	 * 国际银行账户标识
	 */
	public final static String PROP_ENTRY_IBAN = "iban";

	/**
	 * 根节点id
	 */
	public final static String ROOTNODEID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";


	/**
	 * 物料分组参数 是否启用新集团标准
	 */
	public final static String ENABLEGROUPNEW = "enablegroupnew";

	/**
	 * 主数据公用缓存key
	 */
	public final static String PGCACHE_CREATEORG = "createOrg";

	/**
	 * 纳税登记地点
	 */
	public final static String PROP_TAXREGISTPLACE = "taxregistplace";
	/**
	 *纳税人识别号
	 */
	public final static String PROP_TAXNO = "taxno";

	/**
	 * Tax certificate key, grouped with taxregistplace and taxno; as a compile-time String
	 * constant, callers compiled against an earlier value keep that value until they are
	 * recompiled.
	 */
	public final static String PROP_TAXCERTIFICATE = "taxcertificate";

	/**
	 * 生效日期
	 */
	public final static String PROP_STARTDATE = "startdate";
	/**
	 *失效日期
	 */
	public final static String PROP_ENDDATE = "enddate";

	/**
	 * 生效日期
	 */
	public final static String PROP_EFFECTIVEDATE = "effectivedate";
	/**
	 *失效日期
	 */
	public final static String PROP_EXPIRYDATE = "expirydate";
	/**
	 * D-U-N-S号码
	 */
	public final static String PROP_DUNS = "duns";
	/**
	 * 注册资本（原币）
	 */
	public final static String PROP_CUREGCAPITAL = "curegcapital";

	/**
	 * 数据精度
	 */
	public final static String PROP_PRECISION = "precision";

	/**
	 * 曾用名分录 生效时间
	 */
	public final static String PROP_ENTRY_FORMERNAME_EFFECTIME = "effectime";
	/**
	 * 曾用名分录 失效时间
	 */
	public final static String PROP_ENTRY_FORMERNAME_EXPIRYTIME = "expirytime";
	/**
	 * 曾用名分录 状态
	 */
	public final static String PROP_ENTRY_FORMERNAME_STATE = "state";
	/**
	 * 曾用名分录 曾用名
	 */
	public final static String PROP_ENTRY_FORMERNAME_FORMERNAME = "formername";
	/**
	 * 曾用名分录 变更日期
	 */
	public final static String PROP_ENTRY_FORMERNAME_CHANGEDATE = "changedate";
	/**
	 * 曾用名分录 变更发起人
	 */
	public final static String PROP_ENTRY_FORMERNAME_ORIGINATOR = "originator";

	/**
	 * 有效期起始
	 */
	public final static String PROP_EFFECTIVEDT= "effectivedt";

	/**
	 * 有效期截至
	 */
	public final static String PROP_EXPIRYDT= "expirydt";

	/**
	 * 来源
	 */
	public final static String PROP_SOURCE= "source";

	/**
	 * 币别
	 */
	public final static String PROP_CURRENCY= "currency";
}
