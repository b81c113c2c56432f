package kd.bd.sbd.mservice.api;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 业务类型配置服务
 */
public interface IBizTypeConfigService {

    /**
     * @param param 单据数据
     * @return respCode、respMsg 与 data
     */
    JSONObject getBiztypeByDynamicObjects(DynamicObjectCollection param);
}
