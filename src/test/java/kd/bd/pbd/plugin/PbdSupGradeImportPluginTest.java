/*
 * Tests PbdSupGradeImportPlugin while importing bd_suppliergrade_enter rows: each row is checked
 * for its org, supplier, categories and grades, failing rows are logged under their rowNum, and
 * the rest are saved. setUp makes org O1 with supplier S1 and category C1, org O2 with S2 and C2,
 * both categories under one standard, and grades G1 enabled and G2 disabled. data() builds each
 * row as JSON and run() imports the rows with the reference map.
 */
package kd.bd.pbd.plugin;

import static kd.host.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.host.Operations;
import kd.host.TestData;

class PbdSupGradeImportPluginTest {

    /**
     * Maps each field path to the entity its number is looked up in during the import.
     */
    private static final Map<String, String> REFS = Map.of("org", "bos_org", "bdsupplier", "bd_supplier",
            "entryentity.category", "bd_materialgroup", "entryentity.evagrade", "bd_evagrade");

    @BeforeEach
    void setUp() {
        TestData.reset();
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject other = save("bos_org", "number", "O2");
        save("bd_supplier", "number", "S1", "createorg", org);
        save("bd_supplier", "number", "S2", "createorg", other);
        DynamicObject standard = save("bd_materialgroupstandard", "number", "JBFLBZ");
        save("bd_materialgroup", "number", "C1", "createorg", org, "standard", standard);
        save("bd_materialgroup", "number", "C2", "createorg", other, "standard", standard);
        DynamicObject evatype = save("bd_evatype", "number", "B0110");
        save("bd_evagrade", "number", "G1", "enable", "1", "evatype", evatype);
        save("bd_evagrade", "number", "G2", "enable", "0", "evatype", evatype);
    }

    /**
     * A null org or supplier leaves that key out; entries are comma-joined entry objects, and an
     * empty string gives an empty entry list.
     */
    private static JSONObject data(int rowNum, String org, String supplier, String entries) {
        return JSON.parseObject("{\"rowNum\":" + rowNum + (org == null ? "" : ",\"org\":{\"number\":\"" + org + "\"}")
                + (supplier == null ? "" : ",\"bdsupplier\":{\"number\":\"" + supplier + "\"}")
                + ",\"entryentity\":[" + entries + "]}");
    }

    private static ImportLogger run(JSONObject... rows) {
        return Operations.runImport("bd_suppliergrade_enter", PbdSupGradeImportPlugin.class.getName(), List.of(rows),
                null, REFS);
    }

    @Test
    void goodRowsAreSavedAndBadOnesLoggedByRowNumber() {
        String good = "{\"category\":{\"number\":\"C1\"},\"evagrade\":{\"number\":\"G1\"}}";
        // Row 5 collects two messages: S2 belongs to O2, so O1 may not use it, and G2 is disabled,
        // so it counts as not existing.
        ImportLogger logger = run(data(4, "O1", "S1", good),
                data(5, "O1", "S2", "{\"category\":{\"number\":\"C1\"},\"evagrade\":{\"number\":\"G2\"}}"));

        assertEquals(Set.of(5), logger.getFailedRows());
        assertEquals(List.of("引入失败，评估组织没有使用供应商权限。", "引入失败，核准等级在评估等级中不存在，请核对。"),
                logger.getLogs().get(5));
        // Only row 4 is saved, with the numbers it was given.
        DynamicObject saved = QueryServiceHelper.queryOne("bd_suppliergrade_enter",
                "org.number,bdsupplier.number,entryentity.category.number", null);
        assertEquals("O1", saved.getString("org.number"));
        assertEquals("S1", saved.getString("bdsupplier.number"));
        assertEquals("C1", saved.getString("entryentity.category.number"));
    }

    @Test
    void eachMissingOrUnknownValueHasItsMessage() {
        String g1 = "\"evagrade\":{\"number\":\"G1\"}";
        // Traced: row 1 has no org and logs only that, so its missing category is not reported;
        // row 2 has unknown O9 and S9, and C1 is not found for it; row 3 has no supplier and no
        // entries; row 4 uses O2's C2 and has no grade; row 5 uses unknown G9.
        ImportLogger logger = run(data(1, null, "S1", "{" + g1 + "}"),
                data(2, "O9", "S9", "{\"category\":{\"number\":\"C1\"}," + g1 + "}"),
                data(3, "O1", null, ""),
                data(4, "O1", "S1", "{\"category\":{\"number\":\"C2\"}}"),
                data(5, "O1", "S1", "{\"category\":{\"number\":\"C1\"},\"evagrade\":{\"number\":\"G9\"}}"));

        Map<Integer, List<String>> logs = logger.getLogs();
        assertEquals(Set.of(1, 2, 3, 4, 5), logger.getFailedRows());
        assertEquals(List.of("引入失败，评估组织为空。"), logs.get(1));
        assertEquals(List.of("引入失败，组织编码 O9 的评估组织不存在。", "引入失败，供应商（编码：S9） 的供应商不存在。",
                "引入失败，品类在组织的基本分类标准下不存在，请核对。"), logs.get(2));
        assertEquals(List.of("引入失败，供应商不存在。", "引入失败，评估信息为空。"), logs.get(3));
        assertEquals(List.of("引入失败，品类在组织的基本分类标准下不存在，请核对。", "引入失败，核准等级为空。"), logs.get(4));
        assertEquals(List.of("引入失败，核准等级在评估等级中不存在，请核对。"), logs.get(5));
    }
}
