/*
 * Runs save, enable, disable and delete operations on sbd base data through TestData.run, after
 * Operations.bind ties the plugin or validator under test to that entity and operation. Records
 * are built with row and entry, fixtures are stored with save, and load reads them back so that
 * assertions see stored values. Failures are checked through the joined message text, and
 * successes through isSuccess or the success ids. After every test the request context is
 * restored, because one test changes the account id.
 */
package kd.bd.sbd.opplugin;

import static kd.host.TestData.entry;
import static kd.host.TestData.row;
import static kd.host.TestData.run;
import static kd.host.TestData.save;
import static kd.host.TestData.snumberRange;
import static kd.host.TestData.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bd.sbd.opplugin.requiretype.RequireTypeOp;
import kd.bd.sbd.validator.ManuStrConfigValidator;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.host.Operations;
import kd.host.TestData;

class SbdOperationTest {

    @AfterEach
    void restoreContext() {
        TestData.restoreContext();
    }
    private final DynamicObject org = save("bos_org", "number", "OP-O1", "name", "Org1");

    /**
     * Reads the record back by primary key and entity name, so changes an operation made in
     * storage show up even though the in-memory object does not have them.
     */
    private static DynamicObject load(DynamicObject o) {
        return BusinessDataServiceHelper.loadSingle(o.getPkValue(), o.getDataEntityType().getName());
    }

    // J111, J112
    @Test
    void manuStrategyConfigAllowsOneEnabledConfigWithSoundRowsAndDropsTheCache() {
        Operations.bind("bd_manustrconfig", "save", ManuStrConfigSaveOp.class.getName());
        Operations.bind("bd_manustrconfig", "enable", ManuStrConfigValidator.class.getName());
        // The account id is part of the cache key MANUSTR_CONFIG_BILLTYPE_4111. The key is seeded
        // below so the test can see the save drop it.
        RequestContext.get().setAccountId("4111");
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("MANUSTR_CONFIG");
        cache.put("MANUSTR_CONFIG_BILLTYPE_4111", "cached");
        // Builds im_testmrpbill with the entry billentry, its sub-entries subentry and subentry2,
        // and a second entry otherentry. The field paths below name these.
        DynamicObject bill = row("im_testmrpbill");
        DynamicObject billEntry = bill.getDynamicObjectCollection("billentry").addNew();
        billEntry.getDynamicObjectCollection("subentry");
        billEntry.getDynamicObjectCollection("subentry2");
        bill.getDynamicObjectCollection("otherentry");
        DynamicObject billEntity = row("bos_entityobject", "id", "im_testmrpbill");
        DynamicObject d1 = save("bd_manustrategydim", "number", "MS-D1");
        DynamicObject d2 = save("bd_manustrategydim", "number", "MS-D2");

        // Row 1 uses d1 twice and spreads it over billentry and otherentry. Row 2 spreads it over
        // two sub-entries of billentry.
        DynamicObject bad = row("bd_manustrconfig", "number", "MS-1");
        DynamicObject row = entry(bad, "entryentity", "seq", 1, "billentity", billEntity);
        entry(row, "subentryentity", "dimension", d1, "field", "billentry.f1");
        entry(row, "subentryentity", "dimension", d1, "field", "otherentry.f2");
        row = entry(bad, "entryentity", "seq", 2, "billentity", billEntity);
        entry(row, "subentryentity", "dimension", d1, "field", "billentry.subentry.f3");
        entry(row, "subentryentity", "dimension", d2, "field", "billentry.subentry2.f4");
        // The good config mixes billentry with its own sub-entry under two different dimensions,
        // and this passes.
        DynamicObject good = row("bd_manustrconfig", "number", "MS-2", "status", "C", "enable", "1");
        row = entry(good, "entryentity", "seq", 1, "billentity", billEntity);
        entry(row, "subentryentity", "dimension", d1, "field", "billentry.subentry.f3");
        entry(row, "subentryentity", "dimension", d2, "field", "billentry.f1");

        OperationResult result = run("save", "bd_manustrconfig", bad, good);
        // There is one message per fault, in row order, joined by newlines. The bad config fails
        // as a whole.
        assertEquals("第1行追溯范围存在重复的追溯维度。\n第1行追溯范围内追溯维度不允许设置多个单据体。\n"
                + "第2行追溯范围内追溯维度不允许设置多个子单据体。", text(result));
        assertEquals(List.of(good.getPkValue()), result.getSuccessPkIds());
        // The successful save removed the cached value for account 4111.
        assertNull(cache.get("MANUSTR_CONFIG_BILLTYPE_4111"));
        // Because the good config is enabled, another config is refused.
        assertEquals("已存在可用的制造策略维度配置,请先禁用。", text(run("save", "bd_manustrconfig", row("bd_manustrconfig", "number", "MS-3"))));
        // MS-6 is saved together with the enabled config itself. Only the good config succeeds, so
        // an enabled config does not block its own re-save.
        assertEquals(List.of(good.getPkValue()),
                run("save", "bd_manustrconfig", row("bd_manustrconfig", "number", "MS-6"), good).getSuccessPkIds());

        // Disabling the good config means no config is enabled when the enable step below runs.
        good.set("enable", "0");
        save(good);
        DynamicObject first = save("bd_manustrconfig", "number", "MS-4", "status", "C", "enable", "0");
        DynamicObject second = save("bd_manustrconfig", "number", "MS-5", "status", "C", "enable", "0");
        // Enabling two configs at once turns on only the first selected one and reports that.
        assertEquals("已设置第一条选中数据为可用。", text(run("enable", "bd_manustrconfig", first, second)));
        assertEquals("1", load(first).getString("enable"));
        assertEquals("0", load(second).getString("enable"));
    }

    // J114
    @Test
    void requireTypeKeepsEveryInventoryDimensionNotIsolated() {
        Operations.bind("bd_requiretype", "save", RequireTypeOp.class.getName());
        // A1 and A2 share inventory dimension A, while B1 has B.
        DynamicObject a1 = save("bd_manustrategydim", "number", "RT-A1", "inventorydim", "A");
        DynamicObject a2 = save("bd_manustrategydim", "number", "RT-A2", "inventorydim", "A");
        DynamicObject b1 = save("bd_manustrategydim", "number", "RT-B1", "inventorydim", "B");
        DynamicObject type = row("bd_requiretype", "number", "RT-1");
        // A1 is isolated, and B1 is preset as not updated.
        entry(type, "invisolation", "fbasedataid", a1);
        entry(type, "noupdateinvdim", "fbasedataid", b1);
        assertTrue(run("save", "bd_requiretype", type).isSuccess());
        // After the save, the not-updated list holds A2 and holds neither the isolated A1 nor B1.
        Set<Long> kept = load(type).getDynamicObjectCollection("noupdateinvdim").stream()
                .map(r -> r.getLong("fbasedataid.id")).collect(Collectors.toSet());
        assertTrue(kept.contains(a2.getLong("id")));
        assertFalse(kept.contains(a1.getLong("id")) || kept.contains(b1.getLong("id")));
    }

    // J115
    @Test
    void operatorGroupSaveCopiesGroupDataAndChecksOperators() {
        Operations.bind("bd_operatorgroup", "save", OperatorGroupSaveOp.class.getName());
        DynamicObject user = save("bos_user", "number", "OG-U1", "name", "User1");
        DynamicObject group = row("bd_operatorgroup", "number", "OG-1", "name", "Group1", "operatorgrouptype", "CGZ", "createorg", org);
        entry(group, "entryentity", "operator", user);
        assertTrue(run("save", "bd_operatorgroup", group).isSuccess(), "saved");
        // The entry holds copies of the group's number, name and type and of the operator's number
        // and name.
        DynamicObject entry = load(group).getDynamicObjectCollection("entryentity").get(0);
        assertEquals("OG-1/Group1/CGZ/OG-U1/User1", entry.getString("opergrpnumber") + "/" + entry.getString("opergrpname") + "/"
                + entry.getString("opergrptype") + "/" + entry.getString("operatornumber") + "/" + entry.getString("operatorname"));
        // The entry's pk also loads as a bd_operator whose operatorgrpid is the group.
        assertEquals(group.getLong("id"), BusinessDataServiceHelper.loadSingle(entry.getPkValue(), "bd_operator").getLong("operatorgrpid"));

        // Entry 1 has no operator, and entries 2 and 3 repeat the user. This group's type XSZ
        // differs from OG-1's CGZ, so no clash with OG-1 is reported for it.
        DynamicObject twice = row("bd_operatorgroup", "number", "OG-2", "operatorgrouptype", "XSZ", "createorg", org);
        entry(twice, "entryentity");
        entry(twice, "entryentity", "operator", user);
        entry(twice, "entryentity", "operator", user);
        // This group has the same type as OG-1, which already holds the user.
        DynamicObject taken = row("bd_operatorgroup", "number", "OG-3", "operatorgrouptype", "CGZ", "createorg", org);
        entry(taken, "entryentity", "operator", user);
        assertEquals("第1行分录，请填写“业务员”。\n第3行分录，业务员“User1”重复。\n业务员“User1”已存在于同类型的业务组“OG-1”中。",
                text(run("save", "bd_operatorgroup", twice, taken)));
    }

    // J116
    @Test
    void purchaseGroupsFollowTheirOperatorGroupsEnableState() {
        for (String op : new String[] {"enable", "disable", "delete"}) {
            Operations.bind("bd_operatorgroup", op, OperatorGroupSynEnableOp.class.getName());
        }
        DynamicObject purchase = save("bd_operatorgroup", "number", "SY-1", "operatorgrouptype", "CGZ", "enable", "1");
        DynamicObject sales = save("bd_operatorgroup", "number", "SY-2", "operatorgrouptype", "XSZ", "enable", "1");
        // Each pur_group shares its id with an operator group.
        DynamicObject purGroup = save("pur_group", "id", purchase.getPkValue(), "enable", "1");
        DynamicObject salGroup = save("pur_group", "id", sales.getPkValue(), "enable", "1");

        // Disabling both groups turns off only the pur_group of the CGZ group, and the XSZ one
        // stays at 1.
        assertTrue(run("disable", "bd_operatorgroup", purchase, sales).isSuccess());
        assertEquals("0/1", load(purGroup).getString("enable") + "/" + load(salGroup).getString("enable"));
        assertTrue(run("enable", "bd_operatorgroup", purchase, sales).isSuccess());
        assertEquals("1", load(purGroup).getString("enable"));
        // Deleting the operator group disables its pur_group.
        assertTrue(run("delete", "bd_operatorgroup", purchase).isSuccess());
        assertEquals("0", load(purGroup).getString("enable"));
    }

    // J133
    @Test
    void newSerialNumbersGetStockFlagsFromTheirStatus() {
        Operations.bind("bd_snmainfile", "save", SnMainFileSaveOp.class.getName());
        snumberRange("");
        DynamicObject material = save("bd_material", "number", "SN-M1");
        DynamicObject type = save("bd_snmainfiletype", "number", "SN-T1", "enable", true);
        DynamicObject b = row("bd_snmainfile", "number", "SN-1", "material", material, "invorg", org, "masterfiletype", type, "snstatus", "B");
        DynamicObject d = row("bd_snmainfile", "number", "SN-2", "material", material, "invorg", org, "masterfiletype", type, "snstatus", "D");
        OperationResult result = run("save", "bd_snmainfile", b, d);
        assertTrue(result.isSuccess(), text(result));
        DynamicObject sb = load(b);
        DynamicObject sd = load(d);
        // Status B gives fluctuation 1 and an increase counter of 1, and marks the record as
        // imported. Status D gives fluctuation 2 and a subtract counter of 1.
        assertEquals("1/1/true", sb.getString("sbillinvfluctuation") + "/" + sb.getString("increaseinvcounter") + "/" + sb.getBoolean("isimport"));
        assertEquals("2/1", sd.getString("sbillinvfluctuation") + "/" + sd.getString("substractinvcounter"));

        // The stored record is edited in place, and its number SN-1 is already held by itself.
        sb.set("snstatus", "C");
        assertTrue(run("save", "bd_snmainfile", sb).isSuccess(), "an edited serial number is no duplicate of itself");
        // The fluctuation stays 1 even though the status changed, so editing the status does not
        // recompute it.
        assertEquals("1", load(b).getString("sbillinvfluctuation"));
        DynamicObject again = row("bd_snmainfile", "number", "SN-1", "material", material, "invorg", org, "masterfiletype", type, "snstatus", "A");
        // A new record with the same number is refused.
        assertEquals("保存失败，序列号编码重复。", text(run("save", "bd_snmainfile", again)));
    }
}
