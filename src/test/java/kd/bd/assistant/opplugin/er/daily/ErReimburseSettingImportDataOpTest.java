/*
 * Runs ErReimburseSettingImportDataOp through the test import runner on JSON rows that hold a user
 * number and level entries per company. Each test starts from reset data: enabled companies C01
 * and C02, department D01 under C01, enabled level L2 and disabled level L9 created by C01, and
 * user U1 whose main job is in D01. A row that passes yields one er_reimbursesetting_rel row per
 * user and company. A row that fails is logged under its row number and writes nothing.
 */
package kd.bd.assistant.opplugin.er.daily;

import static kd.host.TestData.row;
import static kd.host.TestData.save;
import static kd.host.TestData.withEntry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.host.Operations;
import kd.host.TestData;

class ErReimburseSettingImportDataOpTest {
    private static final String ENTITY = "er_reimbursesetting";
    private DynamicObject company;
    private DynamicObject level;
    private DynamicObject user;

    @BeforeEach
    void data() {
        TestData.reset();
        company = save("bos_org", "number", "C01", "iscompany", true, "enable", true);
        save("bos_org", "number", "C02", "iscompany", true, "enable", true);
        DynamicObject dept = save("bos_org", "number", "D01", "parent", company.getPkValue(), "enable", true);
        level = save("er_reimburselevel", "number", "L2", "enable", "1", "createorg", company);
        save("er_reimburselevel", "number", "L9", "enable", "0", "createorg", company);
        user = save(withEntry(row("bos_user", "number", "U1"), "entryentity", "dpt", dept, "ispartjob", false));
    }

    private static ImportLogger importRow(String importType, String userNumber, String companyNumber, String levelNumber) {
        // Builds a row with one reimlevelentry whose company and level are given by number, for
        // example U1, C01, L2.
        JSONObject row = JSON.parseObject(String.format("{\"number\":\"%s\",\"reimlevelentry\":[{\"company\":{\"number\":\"%s\"},"
            + "\"entryreimburselevel\":{\"number\":\"%s\"}}]}", userNumber, companyNumber, levelNumber));
        // The last map tells the runner which base-data entity each numbered reference resolves
        // against. importtype is passed as an option.
        return Operations.runImport(ENTITY, ErReimburseSettingImportDataOp.class.getName(), List.of(row),
            Map.of("importtype", importType), Map.of("reimlevelentry.company", "bos_org", "reimlevelentry.entryreimburselevel", "er_reimburselevel"));
    }

    private static String failure(ImportLogger logger) {
        // Asserts that exactly row 1 failed, then returns that row's first log message so the
        // caller can match it.
        assertEquals(java.util.Set.of(1), logger.getFailedRows());
        return logger.getLogs().get(1).get(0);
    }

    @Test
    void levelsAreImportedPerCompanyAndTheRelationsRebuilt() {
        ImportLogger logger = importRow("override", "U1", "C01", "L2");
        assertTrue(logger.getFailedRows().isEmpty(), logger.toString());
        // An override import of U1/C01/L2 builds a single relation row linking the user, C01 and
        // L2.
        List<DynamicObject> rels = QueryServiceHelper.query("er_reimbursesetting_rel", "user,company,reimburselevel", null);
        assertEquals(1, rels.size());
        assertEquals(List.of(user.getPkValue(), company.getPkValue(), level.getPkValue()),
            List.of(rels.get(0).get("user"), rels.get(0).get("company"), rels.get(0).get("reimburselevel")));
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(user.getPkValue(), ENTITY);
        // The setting is stored under the user's key, and its header level is the imported L2.
        assertEquals(level.getPkValue(), setting.getLong("reimburselevel_id"));
    }

    @Test
    void anEntryOfADisabledCompanyWithoutLevelLeavesTheLaterEntries() {
        // C03 is disabled and its entry has no level. The row still passes, and only the C01 entry
        // creates a relation, giving one row in total.
        save("bos_org", "number", "C03", "iscompany", true, "enable", false);
        JSONObject row = JSON.parseObject("{\"number\":\"U1\",\"reimlevelentry\":[{\"company\":{\"number\":\"C03\"}},"
            + "{\"company\":{\"number\":\"C01\"},\"entryreimburselevel\":{\"number\":\"L2\"}}]}");
        ImportLogger logger = Operations.runImport(ENTITY, ErReimburseSettingImportDataOp.class.getName(), List.of(row),
            Map.of("importtype", "override"), Map.of("reimlevelentry.company", "bos_org", "reimlevelentry.entryreimburselevel", "er_reimburselevel"));
        assertTrue(logger.getFailedRows().isEmpty(), logger.toString());
        assertEquals(1, QueryServiceHelper.query("er_reimbursesetting_rel", "id", null).size());
    }

    @Test
    void aUserWithoutADepartmentCanBeImportedWithoutLevels() {
        // U2's job entry has no department. An entry with a company but no level is still accepted
        // for that user.
        save(withEntry(row("bos_user", "number", "U2"), "entryentity", "ispartjob", false));
        JSONObject row = JSON.parseObject("{\"number\":\"U2\",\"reimlevelentry\":[{\"company\":{\"number\":\"C01\"}}]}");
        ImportLogger logger = Operations.runImport(ENTITY, ErReimburseSettingImportDataOp.class.getName(), List.of(row),
            Map.of("importtype", "override"), Map.of("reimlevelentry.company", "bos_org"));
        assertTrue(logger.getFailedRows().isEmpty(), logger.toString());
    }

    @Test
    void rowsThatBreakARuleAreLoggedAndDropped() {
        // Each call imports one row that breaks one rule, in this order: importtype new is
        // refused, company C09 is unknown, the disabled level L9 is reported as not existing, and
        // user U9 is unknown.
        assertTrue(failure(importRow("new", "U1", "C01", "L2")).contains("不支持“新增”导入"));
        assertTrue(failure(importRow("override", "U1", "C09", "L2")).contains("“C09”公司不存在"));
        assertTrue(failure(importRow("override", "U1", "C01", "L9")).contains("报销级别“L9”不存在"));
        assertTrue(failure(importRow("override", "U9", "C01", "L2")).contains("编码为U9的员工不存在"));
        // L3 has control strategy 5 and no creating org. U1's only job is under C01, so the C02
        // entry fails because the user has no position in that company.
        save("er_reimburselevel", "number", "L3", "enable", "1", "ctrlstrategy", "5");
        assertTrue(failure(importRow("override", "U1", "C02", "L3")).contains("员工岗位不存在该公司（U1）"));
        // A stored setting with the user's key and audit status C makes the next, otherwise valid,
        // row fail as already audited.
        save(ENTITY, "id", user.getPkValue(), "auditstatus", "C");
        assertTrue(failure(importRow("override", "U1", "C01", "L2")).contains("已审核，不允许更新"));
        // None of the failed rows created a relation row.
        assertTrue(QueryServiceHelper.query("er_reimbursesetting_rel", "id", null).isEmpty());
    }
}
