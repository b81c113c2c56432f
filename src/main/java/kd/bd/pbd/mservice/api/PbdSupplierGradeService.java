package kd.bd.pbd.mservice.api;

import java.util.HashMap;
import java.util.List;

/**
 * 供应商分级服务
 */
public interface PbdSupplierGradeService {

    /**
     * 同步供应商分级信息：按 组织、供应商、品类 更新已有分级，没有则新增
     *
     * @param supplierGradeModels 分级信息（category_id, createorg_id, useorg_id, bdsupplier_id, evagrade_id,
     *                            datetimefrom, datetimeto, source, sourcetype）
     * @return success：是否成功；message：提示信息
     */
    HashMap<String, Object> synchroSupplierGrade(List<HashMap<String, Object>> supplierGradeModels);
}
