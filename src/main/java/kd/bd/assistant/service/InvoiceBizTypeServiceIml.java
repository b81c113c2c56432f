/*
 * Looks up the invoice business type set up for a given invoice type id and business id and
 * returns a JSON object. Its success flag tells the caller whether number and id are present or
 * whether description explains the failure. Inputs are checked first, then one load filtered on
 * both ids runs. Any exception becomes a failure whose description carries the exception message.
 */
package kd.bd.assistant.service;

import com.alibaba.fastjson.JSONObject;

import kd.bd.assistant.api.InvoiceBizTypeService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 发票业务类型基础资料查询
 */
public class InvoiceBizTypeServiceIml implements InvoiceBizTypeService {
    @Override
    public JSONObject getInvoiceBizType(Long invoiceTypeId, String bizId) {
        JSONObject result = new JSONObject();
        try {
            // invoiceTypeId is tested for null before the comparison with 0, because that
            // comparison unboxes it and would throw on null; a value of 0 is treated as missing as
            // well.
            if (invoiceTypeId == null || invoiceTypeId == 0) {
                result.put("success", Boolean.FALSE);
                result.put("description", ResManager.loadKDString("invoiceTypeId为空。", "InvoiceBizTypeServiceIml_0",
                    "bd-assistant-mservice", new Object[0]));
                return result;
            } else if (StringUtils.isBlank(bizId)) {
                result.put("success", Boolean.FALSE);
                result.put("description", ResManager.loadKDString("bizId为空。", "InvoiceBizTypeServiceIml_1",
                    "bd-assistant-mservice", new Object[0]));
                return result;
            }
            DynamicObject[] load = BusinessDataServiceHelper.load("bd_invoicebiztype", "number,id",
                new QFilter[] {new QFilter("mulinvoicetype.fbasedataid", "=", invoiceTypeId),
                    new QFilter("mulbiz.fbasedataid", "=", bizId)});
            // When several records match both ids, only the first one loaded is reported; an empty
            // or null result gives a failure with a not-configured description.
            if (load != null && load.length > 0) {
                result.put("success", Boolean.TRUE);
                result.put("number", load[0].get("number"));
                result.put("id", load[0].get("id"));
            } else {
                result.put("success", Boolean.FALSE);
                result.put("description", ResManager.loadKDString("未设置该发票业务类型。", "InvoiceBizTypeServiceIml_2",
                    "bd-assistant-mservice", new Object[0]));
            }
        } catch (Exception e) {
            result.put("success", Boolean.FALSE);
            // The localized template holds a %s placeholder that receives the exception message,
            // so the description reads as the fixed text followed by the cause.
            String description = String.format(
                ResManager.loadKDString("获取发票业务类型失败，失败原因：%s。", "InvoiceBizTypeServiceIml_3",
                    "bd-assistant-mservice", new Object[0]),
                e.getMessage());
            result.put("description", description);
        }
        return result;
    }
}
