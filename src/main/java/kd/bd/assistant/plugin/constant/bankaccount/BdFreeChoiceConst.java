package kd.bd.assistant.plugin.constant.bankaccount;

/**
 * 自由辅助数据选择器常量类
 *
 */
public class BdFreeChoiceConst {
    // Customer or supplier bank collection info
    public static final String ENTRY_CUSTOMER_BANK = "customerentrybank";
    public static final String ENTRY_SUPPLIER_BANK = "supplierentrybank";

    // Payee parameters
    public static final String PAYEE_TYPE = "payeeType";
    public static final String PAYEE_ID = "payeeId";
    public static final String SHOW_FIELDS = "showFields";

    // Model Of choice tab and entry
    public static final String TAB_AP = "tabap";// Assistant choice tab page
    public static final String TAB_ACCOUNT_BANK = "accountbanktab";// Choice from bank account list
    public static final String TAB_ENTRY_BANK = "entrybanktab";// Choice from entry bank list
    public static final String ENTITY_KEY = "entity";// Actual entity info

    public static final String SELECT_DATA_ID = "selectdataid";// Selected data id
    public static final String FILTER_TYPE = "filterType";// filterType 客户供应商筛选类型

    // DIY filters tab cusOrSupFilters bankAccountFilters
    public static final String CUS_SUP_FILTERS = "cusOrSupFilters";
    public static final String BANK_ACCOUNT_FILTERS = "bankAccountFilters";

    // List Key
    public static final String LIST_KEY = "billlistap";// Main list key
    public static final String BANK_ACCOUNT_LIST_KEY = "acctbankbilllistap";// bank account list key
    public static final String ENTRY_BANK_LIST_KEY = "entrybankbilllistap";// entry bank list key

    /**
     * The trailing dash is part of the value, and any key built from it keeps that dash.
     */
    public static final String SELECTED_DATA_CACHE_KEY = "selected-";// selected data cache key

    public static final String USE_ORG_ID = "useOrgId";// use org id
    public static final String COME_FROM = "comeFrom";// caller source
    public static final String SYSTEM_NAME = "systemName";

}
