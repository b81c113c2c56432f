/*
 * Checks the supplier-user import into pur_supuser. JSON rows go through Operations.runImport, and
 * each row's bizpartner is resolved against bd_bizpartner by its number. setUp stores two
 * partners, three users keyed by phone and an existing admin link from u3 to P1. Each test then
 * checks which rows fail, the log lines for each row and what was stored for u1. The first test
 * imports through the PbdSupplierUserConfig plugin. The second uses the stock BatchImportPlugin,
 * with PbdSupplierUserImport bound to save.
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
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.host.Operations;
import kd.host.TestData;

class PbdSupplierUserImportTest {

    /**
     * The user with phone 111 and usertype "3". imported() reads the stored link back by this
     * user's pk, so only the row carrying phone 111 is inspected.
     */
    private DynamicObject u1;

    @BeforeEach
    void setUp() {
        // Clears stored data so that records from another test do not reach the checks.
        TestData.reset();
        // P1 has roles "1,2" but P2 has only "2". P2's row is the one logged with the missing
        // partner-supplier message.
        DynamicObject p1 = save("bd_bizpartner", "number", "P1", "partnerrole", "1,2");
        save("bd_bizpartner", "number", "P2", "partnerrole", "2");
        u1 = save("bos_user", "number", "u1", "phone", "111", "usertype", "3");
        save("bos_user", "number", "u2", "phone", "222", "usertype", "1");
        DynamicObject u3 = save("bos_user", "number", "u3", "phone", "333", "usertype", "3");
        // u3 is already P1's admin, so a later P1 row with phone 333 and isadmin "true" trips both
        // the existing-admin check and the existing-phone check.
        save("pur_supuser", "bizpartner", p1, "user", u3, "isadmin", true);
    }

    /**
     * The partner goes in as a nested {"number": ...} object to match the bizpartner mapping in
     * run. A null phone or isadmin leaves that key out, while "" keeps the key with an empty
     * value.
     */
    private static JSONObject row(String partner, String phone, String isadmin) {
        JSONObject row = JSON.parseObject("{\"bizpartner\":{\"number\":\"" + partner + "\"}}");
        if (phone != null) {
            row.put("phone", phone);
        }
        if (isadmin != null) {
            row.put("isadmin", isadmin);
        }
        return row;
    }

    /**
     * Failed-row and log keys are 1-based positions in rows. The last map resolves the bizpartner
     * field against bd_bizpartner.
     */
    private static ImportLogger run(String plugin, JSONObject... rows) {
        return Operations.runImport("pur_supuser", plugin, List.of(rows), null, Map.of("bizpartner", "bd_bizpartner"));
    }

    /**
     * Selects the partner number, type and usertype of the one pur_supuser row linked to u1.
     */
    private DynamicObject imported() {
        return QueryServiceHelper.queryOne("pur_supuser", "bizpartner.number,user,type,usertype",
                new QFilter[] {new QFilter("user", "=", u1.getPkValue())});
    }

    @Test
    void supplierUsersAreImportedAfterTheChecks() {
        // Only row 1 (P1 with u1's phone 111) passes. Rows 2 to 6 fail: partner P2, no phone,
        // phone 222 of a usertype "1" user, phone 333 already on P1 as admin, and an empty phone.
        ImportLogger logger = run(PbdSupplierUserConfig.class.getName(), row("P1", "111", "false"),
                row("P2", "444", null), row("P1", null, null), row("P1", "222", null), row("P1", "333", "true"),
                row("P1", "", null));

        Map<Integer, List<String>> logs = logger.getLogs();
        assertEquals(Set.of(2, 3, 4, 5, 6), logger.getFailedRows());
        assertEquals(List.of("商务伙伴供应商信息不存在。"), logs.get(2));
        assertEquals(List.of("用户手机或者邮箱至少填写一个。"), logs.get(3));
        assertEquals(List.of("手机或者邮箱号暂不支持添加到供应商用户中。"), logs.get(4));
        assertEquals(List.of("当前商务伙伴已存在管理员。", "手机号或者邮箱在当前商务伙伴下面存在。"), logs.get(5));
        // An empty phone gets the same message as an absent one, so a blank counts as not filled.
        assertEquals(List.of("用户手机或者邮箱至少填写一个。"), logs.get(6));
        DynamicObject imported = imported();
        assertEquals("P1", imported.getString("bizpartner.number"));
        // This plugin stores the type as "PT03", while the earlier importer below stores "3".
        assertEquals("PT03", imported.getString("type"));
    }

    @Test
    void theEarlierImporterRunsTheSameChecksOnSave() {
        // The earlier importer runs its checks inside save, so it is bound there and the import
        // goes through the stock plugin.
        Operations.bind("pur_supuser", "save", PbdSupplierUserImport.class.getName());
        // Phone 111 passes. The admin row with phone 333 and the empty-phone row fail, as rows 2
        // and 3.
        ImportLogger logger = run(BatchImportPlugin.class.getName(), row("P1", "111", null), row("P1", "333", "true"),
                row("P1", "", null));

        assertEquals(Set.of(2, 3), logger.getFailedRows());
        // The admin row fails for the same two reasons as under the config plugin, but the phone
        // message is worded differently.
        assertEquals(List.of("当前商务伙伴已存在管理员。", "手机号已在当前商务伙伴下面存在。"), logger.getLogs().get(2));
        DynamicObject imported = imported();
        // Both type and usertype come out as "3" here.
        assertEquals("3", imported.getString("type"));
        assertEquals("3", imported.getString("usertype"));
    }
}
