package kd.bd.assistant.api;

import com.alibaba.fastjson.JSONObject;

/**
 * 发票业务类型查询接口
 */
public interface InvoiceBizTypeService {

    /**
     * 按发票类型和业务标识查询发票业务类型
     */
    JSONObject getInvoiceBizType(Long invoiceTypeId, String bizId);
}
