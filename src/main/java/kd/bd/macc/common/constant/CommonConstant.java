package kd.bd.macc.common.constant;

/**
 * 成本公共常量
 */
public class CommonConstant {

    /**
     * 预置核算成本类型id
     */
    public static final Long ACA_COST_TYPE_ID = 1L;

}
