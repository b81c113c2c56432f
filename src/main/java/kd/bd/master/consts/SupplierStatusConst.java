package kd.bd.master.consts;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 供应商状态
 */
@SdkDeprecated
public class SupplierStatusConst {

    /**
     * 正常状态id
     */
    public static final Long SUPPLIERSTATUS_NORMAL = 880835462149703680L;

    /**
     * 设置供应商状态组操作
     */
    public static final String SET_SUPSTATUS_SHOWALL = "setSupStatusShowAll";

    /**
     * 显示所有供应商回调监听
     */
    public static final String SHOWALLLISTSUPPLIER = "showAllListSupplier";
    
}
