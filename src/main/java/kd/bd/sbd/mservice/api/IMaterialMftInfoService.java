package kd.bd.sbd.mservice.api;

import java.util.Map;

/**
 * 物料生产信息服务
 */
public interface IMaterialMftInfoService {

    /**
     * @param updateMaterialIdAttrMap 物料生产信息id与物料属性
     * @return successIds 与 errorMap
     */
    Map<String, Object> materialMftInfoAttrSync(Map<Long, String> updateMaterialIdAttrMap);
}
