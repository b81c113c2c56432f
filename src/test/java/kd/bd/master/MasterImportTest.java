/*
 * Tests import operation plugins through Operations.runImport. Each run feeds rows given as JSON
 * text, an import type (override or new) and a map from each reference field path to the entity it
 * points at. The returned ImportLogger keys its failed rows and logs by one-based row number, so
 * the first JSON string is row 1. setUp resets the data to a root, org O1 and standard JBFLBZ, and
 * the supplier cases refer to O1 and JBFLBZ by number.
 */
package kd.bd.master;

import static kd.host.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.host.Operations;
import kd.host.TestData;

class MasterImportTest {
    private DynamicObject org;
    private DynamicObject standard;

    @BeforeEach
    void setUp() {
        TestData.resetWithRoot();
        org = save("bos_org", "number", "O1", "enable", "1");
        standard = save("bd_suppliergroupstandard", "number", "JBFLBZ", "enable", "1");
    }

    /**
     * Stream order is kept, so list position plus one is the row number the logger reports.
     */
    private static List<JSONObject> rows(String... json) {
        return java.util.Arrays.stream(json).map(JSON::parseObject).collect(java.util.stream.Collectors.toList());
    }

    private static DynamicObject load(String entity, String number) {
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter[] {new QFilter("number", "=", number)});
    }

    @Test
    void masterDataImportTakesDraftsOnlyAndResolvesGroups() {
        DynamicObject group = save("bd_suppliergroup", "number", "G1", "standard", standard);
        // A stored S2 in status C is the target that the override row S2 collides with.
        save("bd_supplier", "number", "S2", "name", "Audited", "createorg", org, "status", "C");
        // This group entry refers to both the standard and the group by number. Row S4 below gives
        // only the group's name.
        String entry = "\"entry_groupstandard\":[{\"id\":5,\"standardid\":{\"number\":\"JBFLBZ\"},\"groupid\":{\"number\":\"G1\"}}]";
        ImportLogger logger = Operations.runImport("bd_supplier", MasterDataImportOp.class.getName(), rows(
                "{\"number\":\"S1\",\"name\":\"A\",\"status\":\"B\"}",
                "{\"number\":\"S2\",\"name\":\"B\",\"createorg\":{\"number\":\"O1\"}}",
                "{\"number\":\"S3\",\"name\":\"C\"," + entry + "}",
                "{\"number\":\"S4\",\"name\":\"D\",\"entry_groupstandard\":[{\"standardid\":{\"number\":\"JBFLBZ\"},\"groupid\":{\"name\":\"x\"}}]}"),
                Map.of("importtype", "override"), Map.of("createorg", "bos_org", "entry_groupstandard.standardid",
                        "bd_suppliergroupstandard", "entry_groupstandard.groupid", "bd_suppliergroup"));

        // Row 3 is the only one imported. Row 1 carries status B, row 2 overrides the audited S2,
        // and row 4 has no group number.
        assertEquals(Set.of(1, 2, 4), logger.getFailedRows());
        assertEquals(List.of("数据状态必须为暂存才能导入更新。"), logger.getLogs().get(1));
        assertEquals(List.of("已审核状态下的单据不允许修改。"), logger.getLogs().get(2));
        assertEquals(List.of("导入模版中分类.分类编码列未放出或为空。"), logger.getLogs().get(4));
        DynamicObject s3 = load("bd_supplier", "S3");
        // S3 gave no status and was stored with status A.
        assertEquals("A", s3.getString("status"));
        // The group number G1 was resolved to the stored group's id in groupid_id.
        assertEquals(group.getLong("id"), s3.getDynamicObjectCollection("entry_groupstandard").get(0).getLong("groupid_id"));
    }

    @Test
    void materialImportMayNotSwitchOffGeneratedBusinessInfo() {
        DynamicObject material = save("bd_material", "number", "M1", "enablepur", true, "enablesale", true);
        // A purchase-info record pointing at M1 through masterid is what blocks switching
        // enablepur off.
        save("bd_materialpurchaseinfo", "masterid", material.getLong("id"));
        // The message is assembled from these display names, so they are set to make the expected
        // text match exactly.
        EntityMetadataCache.getDataEntityType("bd_materialpurchaseinfo").setDisplayName(new LocaleString("物料采购信息"));
        EntityMetadataCache.getDataEntityType("bd_material").findProperty("enablepur").setDisplayName(new LocaleString("可采购"));

        // Both rows target M1. The first turns enablepur off and the second turns enablesale off,
        // and that material has no sales-info record.
        ImportLogger logger = Operations.runImport("bd_material", MaterialDataImportOp.class.getName(), rows(
                "{\"number\":\"M1\",\"enablepur\":false}", "{\"number\":\"M1\",\"enablesale\":false}"),
                Map.of("importtype", "override"), null);

        assertEquals(Set.of(1), logger.getFailedRows());
        // The expected message ends with a newline.
        assertEquals(List.of("物料已生成物料采购信息，不允许关闭“可采购”。\n"), logger.getLogs().get(1));
        // The second row went through, so exactly one material has enablesale set to false.
        assertEquals(1, kd.bos.servicehelper.QueryServiceHelper.query("bd_material", "id",
                new QFilter[] {new QFilter("enablesale", "=", false)}).size());
    }

    @Test
    void addressImportNeedsPartnerAndCreateOrg() {
        DynamicObject customer = save("bd_customer", "number", "C1", "createorg", org);
        // A1 names a customer and a create org. A2 names neither partner. A3 names supplier S1,
        // which is neither stored nor in the reference map, and gives no create org.
        ImportLogger logger = Operations.runImport("bd_address", AddressDataImportOp.class.getName(), rows(
                "{\"number\":\"A1\",\"customer\":{\"number\":\"C1\"},\"createorg\":{\"number\":\"O1\"},\"admindivision\":\"86\"}",
                "{\"number\":\"A2\",\"createorg\":{\"number\":\"O1\"}}",
                "{\"number\":\"A3\",\"supplier\":{\"number\":\"S1\"}}"),
                Map.of("importtype", "new"), Map.of("customer", "bd_customer", "createorg", "bos_org"));

        // Only A1 is imported.
        assertEquals(Set.of(2, 3), logger.getFailedRows());
        assertEquals(List.of("导入地址信息数据需关联供应商或者客户。"), logger.getLogs().get(2));
        assertEquals(List.of("导入地址信息数据关联的供应商或者客户需指定创建组织。"), logger.getLogs().get(3));
        DynamicObject a1 = load("bd_address", "A1");
        assertEquals(customer.getLong("id"), a1.getLong("customer_id"));
        assertTrue(a1.getBoolean("iscustomeradd"));
        // The plain admindivision text "86" is stored as the id inside admindivisiondata.
        assertEquals("86", a1.getDynamicObject("admindivisiondata").getString("id"));
    }

    @Test
    void groupStandardSettingImportChecksTypeObjectPresetAndStandard() {
        DynamicObject order = save(TestData.entity("pur_order"));
        save("bd_suppliergroupstandard", "number", "OFF", "enable", "0");
        // A stored preset setting for bd_supplier on pur_order is what rows 4 and 6 match.
        save("bd_groupstandardset", "mastertype", "bd_supplier", "object", order, "ispreset", true);
        String object = ",\"object\":{\"number\":\"pur_order\"}";
        // Trace of the rows: 1 is accepted; 2 has an unknown master type; 3 has an unknown object;
        // 4 matches the preset row but clears ispreset; 5 is a new preset; 6 keeps the preset but
        // names the disabled standard OFF; 7 omits ispreset and passes; 8 has no object.
        ImportLogger logger = Operations.runImport("bd_groupstandardset", DefaultGroupStandardSettingImportPo.class.getName(), rows(
                "{\"mastertype\":\"bd_customer\",\"ispreset\":false" + object + "}",
                "{\"mastertype\":\"bd_x\",\"ispreset\":false" + object + "}",
                "{\"mastertype\":\"bd_supplier\",\"ispreset\":false,\"object\":{\"number\":\"none\"}}",
                "{\"mastertype\":\"bd_supplier\",\"ispreset\":false" + object + "}",
                "{\"mastertype\":\"bd_material\",\"ispreset\":true" + object + "}",
                "{\"mastertype\":\"bd_supplier\",\"ispreset\":true,\"supgroupstandardcode\":{\"number\":\"OFF\"}" + object + "}",
                "{\"mastertype\":\"bd_material\"" + object + "}", "{\"mastertype\":\"bd_material\",\"ispreset\":false}"),
                Map.of("importtype", "new"), Map.of("object", "bos_entityobject"));

        Map<Integer, List<String>> logs = logger.getLogs();
        // Rows 1 and 7 are the only rows not in the failed set.
        assertEquals(Set.of(2, 3, 4, 5, 6, 8), logger.getFailedRows());
        assertEquals(List.of("主数据类型不正确，导入失败。"), logs.get(2));
        assertEquals(List.of("业务对象不正确，导入失败。"), logs.get(3));
        assertEquals(List.of("预置数据不能修改预置标识，导入失败。"), logs.get(4));
        assertEquals(List.of("不能新增预置数据，导入失败。"), logs.get(5));
        assertEquals(List.of("供应商分类标准编码不正确，导入失败。"), logs.get(6));
        assertEquals(List.of("业务对象不正确，导入失败。"), logs.get(8));
        // The first row, for bd_customer, was actually stored.
        assertTrue(BusinessDataServiceHelper.loadSingle("bd_groupstandardset",
                new QFilter[] {new QFilter("mastertype", "=", "bd_customer")}) != null);
    }
}
