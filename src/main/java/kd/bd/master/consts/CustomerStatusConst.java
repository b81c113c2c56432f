package kd.bd.master.consts;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 客户状态
 */
@SdkDeprecated
public class CustomerStatusConst {

    /**
     * 正常状态id
     */
    public static final Long CUSTOMERSTATUS_NORMAL = 1122390034075371520L;

    /**
     * 设置客户状态组操作
     */
    public static final String SET_CUSSTATUS_SHOWALL = "setCusStatusShowAll";

    /**
     * 显示所有客户回调监听
     */
    public static final String SHOWALLLISTCUSTOMER = "showAllListCustomer";
}
