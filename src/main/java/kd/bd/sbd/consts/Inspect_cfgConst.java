package kd.bd.sbd.consts;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 物料检验设置常量
 */
public class Inspect_cfgConst {

    /**
     * 可设置免检的检验业务类型编码：采购收货检验、销售退货检验
     */
    public static final Set<String> noCheckInspectSet = Collections.unmodifiableSet(
            new HashSet<>(java.util.Arrays.asList("purchaseinspect", "returninspect")));
}
