/*
 * Tests ErReimburseSettingUtil against the in-memory store. The user has a main job in D01 under
 * company C01, a part-time job in D02 under C02, and one relation row giving level L1 at C01. The
 * test reads levels per user and per company, the user's job information, and a department's
 * company.
 */
package kd.bd.assistant.er.util;

import static kd.host.TestData.row;
import static kd.host.TestData.save;
import static kd.host.TestData.withEntry;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;

class ErReimburseSettingUtilTest {

    @Test
    void levelsPerCompanyJobInfoAndTheDepartmentsCompany() {
        MemoryStore.clear();
        DynamicObject company = save("bos_org", "number", "C01", "iscompany", true);
        DynamicObject other = save("bos_org", "number", "C02", "iscompany", true);
        DynamicObject dept = save("bos_org", "number", "D01", "parent", company.getPkValue());
        DynamicObject partDept = save("bos_org", "number", "D02", "parent", other.getPkValue());
        DynamicObject level = save("er_reimburselevel", "number", "L1");
        DynamicObject user = row("bos_user", "number", "U1", "name", "张三", "phone", "123");
        // The part-time entry is added without saving. The next line adds the main-job entry and
        // saves the user with both entries.
        withEntry(user, "entryentity", "dpt", partDept, "position", "顾问", "ispartjob", true);
        save(withEntry(user, "entryentity", "dpt", dept, "position", "经理", "ispartjob", false));
        save(ErReimburseSettingUtil.RELATIONENTITY, "user", user, "company", company, "reimburselevel", level);

        Map<Long, Map<Long, Object>> byUser = ErReimburseSettingUtil.getReimburseLevel(List.of(user.getPkValue()),
            r -> r.getDynamicObject("reimburselevel").getString("number"));
        // Only C01 has a relation row, so the nested map holds one company, mapped to the level
        // number L1.
        assertEquals(Map.of(user.getPkValue(), Map.of(company.getPkValue(), "L1")), byUser);
        Map<Object, Object> byCompany = ErReimburseSettingUtil.getReimburseLevel((Long) user.getPkValue(),
            List.of((Long) company.getPkValue(), (Long) other.getPkValue()));
        // Asking for C01 and C02 gives one entry, because the user has no level at C02.
        assertEquals(1, byCompany.size());

        Map<String, Object> job = ErReimburseSettingUtil.getUserMap((Long) user.getPkValue());
        // Reports the main job's position and department, not those of the part-time job.
        assertEquals("经理", job.get("applierpositionstr"));
        assertEquals(dept.getPkValue(), ((DynamicObject) job.get("org")).getPkValue());
        assertEquals(company.getPkValue(), ErReimburseSettingUtil.initCompanyByDept((Long) dept.getPkValue()));
    }
}
