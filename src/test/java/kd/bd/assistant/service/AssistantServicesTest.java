/*
 * Calls the WBS and invoice business type services through DispatchServiceHelper, after clean()
 * has cleared the memory store and the service bindings and bound each service name to its
 * implementation class. Each service answers with a map holding a success flag plus either data or
 * an error text.
 */
package kd.bd.assistant.service;

import static kd.host.TestData.row;
import static kd.host.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.host.Services;

class AssistantServicesTest {

    @BeforeEach
    void clean() {
        MemoryStore.clear();
        Services.clear();
        // The bound names have to match the service names passed to call(), which always
        // dispatches with "bd" as both the app and the cloud.
        Services.bind("bd", "BdWbsService", BdWbsServiceImpl.class.getName());
        Services.bind("bd", "InvoiceBizTypeService", InvoiceBizTypeServiceIml.class.getName());
    }

    private static Object call(String service, String method, Object... params) {
        return DispatchServiceHelper.invokeBizService("bd", "bd", service, method, params);
    }

    @Test
    void wbsElementsAreFoundByProjectOrWbsAndFlags() {
        DynamicObject project = save("bd_project", "number", "P1", "name", "一号项目");
        DynamicObject w1 = save("bd_wbs", "project", project, "number", "W1", "name", "设计", "ischeck", true, "isinvoice", false, "isplan", true, "level", 1);
        save("bd_wbs", "project", project, "number", "W2", "name", "施工", "ischeck", false, "isinvoice", true, "isplan", true, "level", 2);
        // With project number P1 and true as the third argument, only W1, the element with ischeck
        // true, comes back.
        Map<String, Object> r = (Map<String, Object>) call("BdWbsService", "queryBdWbs", "P1", null, true, null, null);
        assertEquals(true, r.get("success"));
        // Each result row is a flat map that combines the WBS fields with its project's id, number
        // and name.
        assertEquals(List.of(Map.of("wbsId", w1.getPkValue(), "wbsNumber", "W1", "wbsName", "设计", "projectId", project.getPkValue(),
            "projectNumber", "P1", "projectName", "一号项目", "isCheck", true, "isInvoice", false, "isPlan", true, "wbsLevel", 1)), r.get("data"));
        // Looking up by the set of project ids with true as the fifth argument returns both
        // elements, since both have isplan true.
        r = (Map<String, Object>) call("BdWbsService", "queryBdWbsForProject", Set.of(project.getPkValue()), null, null, null, true);
        assertEquals(2, ((List<?>) r.get("data")).size());
        // A blank project number together with a null WBS code fails with success false and an
        // error message instead of returning data.
        r = (Map<String, Object>) call("BdWbsService", "queryBdWbs", " ", null, null, null, null);
        assertEquals(List.of(false, "项目号和wbs编码至少录入一个。"), List.of(r.get("success"), r.get("errorMsg")));
    }

    @Test
    void theInvoiceBusinessTypeOfAnInvoiceTypeAndBusiness() {
        DynamicObject vat = save("bd_invoicetype", "number", "VAT");
        DynamicObject biz = save("bd_bizobject", "number", "ER");
        // The invoice types and business objects are multi-select references, each stored as an
        // entry row whose fbasedataid points at the referenced row.
        DynamicObject type = row("bd_invoicebiztype", "number", "IBT1");
        type.getDynamicObjectCollection("mulinvoicetype").addNew().set("fbasedataid", vat);
        type.getDynamicObjectCollection("mulbiz").addNew().set("fbasedataid", biz);
        save(type);
        // The business object id is passed as a string, while the invoice type id is passed as the
        // raw primary key.
        JSONObject r = (JSONObject) call("InvoiceBizTypeService", "getInvoiceBizType", vat.getPkValue(), String.valueOf(biz.getPkValue()));
        assertEquals(List.of(true, "IBT1", type.getPkValue()), List.of(r.get("success"), r.get("number"), r.get("id")));
        // A business id that no type lists gives success false with a description instead of a
        // number and an id.
        r = (JSONObject) call("InvoiceBizTypeService", "getInvoiceBizType", vat.getPkValue(), "123");
        assertEquals(List.of(false, "未设置该发票业务类型。"), List.of(r.get("success"), r.get("description")));
        // An invoice type id of 0 is refused as empty before any lookup is made.
        r = (JSONObject) call("InvoiceBizTypeService", "getInvoiceBizType", 0L, "123");
        assertEquals("invoiceTypeId为空。", r.get("description"));
    }
}
