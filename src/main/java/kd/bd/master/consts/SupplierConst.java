package kd.bd.master.consts;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 供应商相关属性
 */
@SdkDeprecated
public class SupplierConst extends MasterDataConst {

    /**
     * 供应商状态分录字段
     */
    public final static String PROP_SUPPLIER_STATUS = "supplier_status";

    /**
     * 银行账户类型
     */
    public final static String PROP_ENTRY_BANKACCOUNTTYPE = "bankaccounttype";

    /**
     * 负责人字段
     */
    public final static String PROP_EMPLOYEE = "employee";

    /**
     * 开票地址字段
     */
    public final static String PROP_BILLADDRESS = "billaddress";

    /**
     * 采购员
     */
    public final static String PROP_PURCHASERID = "purchaserid";

    /**
     * 开票供应商字段
     */
    public final static String PROP_INVOICESUPPLIER = "invoicesupplierid";

    /**
     * 开票供应商id字段
     */
    public final static String PROP_INVOICESUPPLIER_ID = "invoicesupplierid_id";

    /**
     * 收货供应商字段
     */
    public final static String PROP_RECEIVINGSUPPLIER = "receivingsupplierid";

    /**
     * 收货供应商id字段
     */
    public final static String PROP_RECEIVINGSUPPLIER_ID = "receivingsupplierid_id";

    /**
     * 发货供应商字段
     */
    public final static String PROP_DELIVERSUPPLIER = "deliversupplierid";

    /**
     * 发货供应商id字段
     */
    public final static String PROP_DELIVERSUPPLIER_ID = "deliversupplierid_id";

    /**
     * 所在区划
     */
    public final static String PROP_ADMINDIVISION = "admindivision";

    /**
     * 供应商协同
     */
    public final static String PROP_ISSUPPCOLLA = "issuppcolla";

    /**
     * 发票类别
     */
    public final static String PRO_INVOICECATEGORY = "invoicecategory";

    /**
     * 结算方式
     */
    public final static String PROP_SETTLEMENTTYPEID = "settlementtypeid";

    /**
     * 付款条件
     */
    public final static String PROP_PAYCOND = "paycond";

    /**
     * 是否启用引入用户、承载用户
     */
    public final static String PARAM_ENABLESOURCE = "enablesource";
}
