/*
 * Tests stock-related save, submit and delete validators for line types, inventory info, material
 * plans, warehouses, warehouse-location relations and serial-number files and ranges. Each test
 * binds a validator to an entity operation, builds a batch of good and bad rows, and compares the
 * joined message text exactly, then checks which primary keys succeeded. Some tests write rows
 * straight into tables with SQL so that checks which read those tables find them. Tests that
 * switch the current user rely on the after-each hook to put the request context back.
 */
package kd.bd.sbd.validator;

import static kd.host.TestData.entry;
import static kd.host.TestData.row;
import static kd.host.TestData.run;
import static kd.host.TestData.save;
import static kd.host.TestData.snumberRange;
import static kd.host.TestData.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.host.Operations;
import kd.host.TestData;

class SbdStockValidatorTest {

    /**
     * Restores the request context after every test, because several tests change the current user
     * id and grant permissions to it.
     */
    @AfterEach
    void restoreContext() {
        TestData.restoreContext();
    }
    /**
     * Org1 and Org2 appear by name in the expected permission and plan-view messages.
     */
    private final DynamicObject org = save("bos_org", "number", "ST-O1", "name", "Org1");
    private final DynamicObject org2 = save("bos_org", "number", "ST-O2", "name", "Org2");

    /**
     * Runs raw SQL on the sys route. The tests use it to place reference, master-file and
     * dimension rows directly in their tables.
     */
    private static void sql(String sql, Object... params) {
        DB.execute(DBRoute.of("sys"), sql, params);
    }

    // J123
    @Test
    void referencedLineTypeKeepsItsControlCriterion() {
        Operations.bind("bd_linetype", "save", LineTypeSaveValidator.class.getName());
        DynamicObject used = save("bd_linetype", "number", "LT-1", "controlcriterion", "A");
        DynamicObject free = save("bd_linetype", "number", "LT-2", "controlcriterion", "A");
        DynamicObject order = save("im_testorder", "billno", "ORD-1", "linetype", used);
        // The order rows are also written into t_im_testorder with their line type id, and the
        // expected messages name ORD-1 and ORD-2 as the bills that reference the line types.
        sql("create table if not exists t_im_testorder (fid bigint, flinetype bigint)");
        sql("insert into t_im_testorder (fid, flinetype) values (?, ?)", order.getPkValue(), used.getPkValue());
        DynamicObject attr = save("bd_linetype", "number", "LT-3", "controlcriterion", "A");
        DynamicObject order2 = save("im_testorder", "billno", "ORD-2", "linetype", attr);
        sql("insert into t_im_testorder (fid, flinetype) values (?, ?)", order2.getPkValue(), attr.getPkValue());
        // The referenced LT-1 changes its control criterion, and the referenced LT-3 changes its
        // service attribute. Both are refused, while the unreferenced LT-2 saves with the same
        // criterion change.
        used.set("controlcriterion", "B");
        free.set("controlcriterion", "B");
        attr.set("serviceattribute", save("bd_serviceattribute", "number", "SA-1"));
        OperationResult result = run("save", "bd_linetype", used, free, attr);
        assertEquals("存在引用不能修改控制基准、业务属性字段：im_testorderORD-1的业务类型属性关联行类型中编码字段引用了此数据。\n"
                + "存在引用不能修改控制基准、业务属性字段：im_testorderORD-2的业务类型属性关联行类型中编码字段引用了此数据。", text(result));
        assertEquals(List.of(free.getPkValue()), result.getSuccessPkIds());
    }

    // J128
    @Test
    void inventoryInfoChecksUnitShelfLifeAlertsAndInventoryFlag() {
        Operations.bind("bd_materialinventoryinfo", "save", MaterialInvInfoSaveValidator.class.getName());
        // One validator class serves both save and submit. The submit check at the end relies on
        // this binding.
        Operations.bind("bd_materialinventoryinfo", "submit", MaterialInvInfoSaveValidator.class.getName());
        DynamicObject unit = save("bd_measureunits", "number", "IV-U1");
        DynamicObject other = save("bd_measureunits", "number", "IV-U2");
        DynamicObject material = save("bd_material", "number", "IV-M1", "baseunit", unit, "enableinv", true);
        DynamicObject noInv = save("bd_material", "number", "IV-M2", "baseunit", unit);
        // The valid row fills the shelf-life fields and keeps minimum 1, safety 5 and maximum 9 in
        // order, so it raises no message.
        DynamicObject good = row("bd_materialinventoryinfo", "masterid", material, "inventoryunit", unit, "enableshelflifemgr", true,
                "shelflife", 12, "shelflifeunit", "2", "leadtimeunit", "1", "caldirection", "1", "calculationforenddate", "1",
                "mininvqty", 1, "saftyinvqty", 5, "maxinvqty", 9);
        // Its inventory unit IV-U2 is neither among the material's units nor convertible from base
        // unit IV-U1.
        DynamicObject badUnit = row("bd_materialinventoryinfo", "masterid", material, "inventoryunit", other);
        // Shelf life is enabled with no value, and direction 4 with an end-date method set. These
        // two problems produce two separate messages.
        DynamicObject badLife = row("bd_materialinventoryinfo", "masterid", material, "enableshelflifemgr", true, "shelflifeunit", "1",
                "leadtimeunit", "1", "caldirection", "4", "calculationforenddate", "2");
        // The minimum alert is on with no minimum quantity, and safety stock 8 is above maximum 3.
        // These also produce two messages.
        DynamicObject badQty = row("bd_materialinventoryinfo", "masterid", material, "ismininvalert", true,
                "saftyinvqty", new BigDecimal("8"), "maxinvqty", new BigDecimal("3"));
        // IV-M2 was saved without enableinv, so the last message names that material number.
        DynamicObject badMaterial = row("bd_materialinventoryinfo", "masterid", noInv);

        OperationResult result = run("save", "bd_materialinventoryinfo", good, badUnit, badLife, badQty, badMaterial);
        assertEquals("库存单位在物料单位信息中不存在且在通用换算关系中与基本单位不存在固定换算关系。\n启用保质期管理时，保质期必录。\n"
                + "计算方向不等于按生产日计算到期日或相互计算，到期日计算方式不允许录入值。\n启用最小库存预警，最小库存数量必须大于0。\n"
                + "[安全库存]，[最大库存]必须符合大小关系：安全库存≤最大库存。\n保存失败，物料编码IV-M2未开启可库存属性。", text(result));
        assertEquals(List.of(good.getPkValue()), result.getSuccessPkIds());

        // Turning on purchase inspection fails submit because material IV-M1 has no inspection
        // flag.
        good.set("ispurchaseinspect", true);
        assertEquals("请先开启物料可质检标识。", text(run("submit", "bd_materialinventoryinfo", good)));
    }

    // J129
    @Test
    void materialPlanNeedsPlanViewOrgAndPermission() {
        for (String op : new String[] {"save", "submit"}) {
            // The validator is bound by class name for both operations, so one setup covers save
            // and submit.
            Operations.bind("mpdm_materialplan", op, "kd.bd.sbd.validator.materialplan.MaterialPlanBizValidator");
        }
        // Only Org1 gets a structure row in this view with isctrlunit set. Org2 therefore falls
        // outside the plan view and gets both a view message and a permission message.
        save("bos_org_structure", "view", 914427355726916608L, "org", org, "isctrlunit", true);
        RequestContext.get().setCurrUserId(4129L);
        // The single permission item granted to user 4129 lets save pass on Org1. The expected
        // submit result shows that this grant does not cover submit.
        PermissionServiceHelper.grant(4129L, (Long) org.getPkValue(), "mpdm_materialplan", "47156aff000000ac");
        DynamicObject good = row("mpdm_materialplan", "createorg", org);
        OperationResult result = run("save", "mpdm_materialplan", good, row("mpdm_materialplan", "createorg", org2));
        assertEquals("创建组织：“Org2”不在计划视图范围内。\n创建组织：“Org2”不能执行“保存”操作。", text(result));
        assertEquals(List.of(good.getPkValue()), result.getSuccessPkIds());
        assertEquals("创建组织：“Org1”不能执行“提交”操作。", text(run("submit", "mpdm_materialplan", good)));
    }

    // J130
    @Test
    void warehouseLocationsFollowTheLocationSwitch() {
        Operations.bind("bd_warehouse", "save", WarehouseSaveValidator.class.getName());
        DynamicObject loc = save("bd_location", "number", "WH-L1", "name", "L1");
        DynamicObject open = row("bd_warehouse", "number", "WH-1", "isopenlocation", true);
        // The same location is added twice, and the message reports the second row as the
        // duplicate.
        entry(open, "entryentity", "location", loc);
        entry(open, "entryentity", "location", loc);
        // WH-2 switches locations on but has no rows, while WH-3 has a row with locations switched
        // off. Each gets its own message.
        DynamicObject openEmpty = row("bd_warehouse", "number", "WH-2", "isopenlocation", true);
        DynamicObject closed = row("bd_warehouse", "number", "WH-3");
        entry(closed, "entryentity", "location", loc);
        DynamicObject good = row("bd_warehouse", "number", "WH-4", "isopenlocation", true);
        entry(good, "entryentity", "location", loc);
        OperationResult result = run("save", "bd_warehouse", open, openEmpty, closed, good);
        assertEquals("第2行分录，仓位  L1 重复 。\n启用仓位, 仓位分录信息必录。\n未启用仓位，仓位分录信息必须为空。", text(result));
        assertEquals(List.of(good.getPkValue()), result.getSuccessPkIds());
    }

    // J131, J132
    @Test
    void warehouseLocationRelationNeedsPermissionAndNoStockToDelete() {
        Operations.bind("bd_warelocareference", "save", WarehouseLocationRefValidator.class.getName());
        Operations.bind("bd_warelocareference", "delete", WarehouseLocationRefDValidator.class.getName());
        RequestContext.get().setCurrUserId(4131L);
        PermissionServiceHelper.grant(4131L, (Long) org.getPkValue(), "bd_warelocareference", "47156aff000000ac");
        // The first grant, to user 4131, is used by save. The second, to user 4132, is used later
        // by delete.
        PermissionServiceHelper.grant(4132L, (Long) org.getPkValue(), "bd_warelocareference", "4715e1f1000000ac");
        DynamicObject wh = save("bd_warehouse", "number", "WR-W1", "name", "W1", "createorg", org);
        DynamicObject whOther = save("bd_warehouse", "number", "WR-W2", "name", "W2", "createorg", org2);
        DynamicObject loc1 = save("bd_location", "number", "WR-L1");
        DynamicObject loc2 = save("bd_location", "number", "WR-L2");
        DynamicObject stocked = row("bd_warelocareference", "warehouse", wh, "location", loc1);
        DynamicObject empty = row("bd_warelocareference", "warehouse", wh, "location", loc2);
        // The third row has no warehouse. The fourth uses a warehouse of Org2, where user 4131
        // holds no grant.
        OperationResult result = run("save", "bd_warelocareference", stocked, empty, row("bd_warelocareference", "location", loc1),
                row("bd_warelocareference", "warehouse", whOther, "location", loc1));
        assertEquals("请先录入仓库\n您没有W2仓库的创建组织Org2的权限，请检查后重新导入。", text(result));
        assertEquals(List.of(stocked.getPkValue(), empty.getPkValue()), result.getSuccessPkIds());

        // A real balance of 1 at WH-W1/WR-L1 keeps that relation from being deleted. The relation
        // to WR-L2 has no stock and is deleted.
        save("im_inv_realbalance", "warehouse", wh, "location", loc1, "baseqty", BigDecimal.ONE);
        RequestContext.get().setCurrUserId(4132L);
        assertEquals("请先将仓位的库存消耗完后，再删除仓位。", text(run("delete", "bd_warelocareference", stocked)));
        assertTrue(run("delete", "bd_warelocareference", empty).isSuccess());
        assertNull(BusinessDataServiceHelper.loadSingle(empty.getPkValue(), "bd_warelocareference"));

        RequestContext.get().setCurrUserId(4133L);
        // With a grant under org id 0, user 4133 may delete relations for warehouses of both orgs.
        // A second grant under org id 0 then lets the same user save one for Org2.
        PermissionServiceHelper.grant(4133L, 0L, "bd_warelocareference", "4715e1f1000000ac");
        assertTrue(run("delete", "bd_warelocareference", save("bd_warelocareference", "warehouse", whOther, "location", loc1),
                save("bd_warelocareference", "warehouse", wh, "location", loc2)).isSuccess());
        PermissionServiceHelper.grant(4133L, 0L, "bd_warelocareference", "47156aff000000ac");
        assertTrue(run("save", "bd_warelocareference", row("bd_warelocareference", "warehouse", whOther, "location", loc2)).isSuccess());
    }

    // J134
    @Test
    void serialNumbersMustBeUniqueInBatchAndStore() {
        Operations.bind("bd_snmainfile", "save", SnMainFileSaveValidator.class.getName());
        // snumberRange(",1,") sets the uniqueness range used by the checks that follow.
        snumberRange(",1,");
        DynamicObject material = save("bd_material", "number", "SV-M1");
        DynamicObject type = save("bd_snmainfiletype", "number", "SV-T1", "enable", true);
        DynamicObject offType = save("bd_snmainfiletype", "number", "SV-T2", "enable", false);
        DynamicObject color = save("bd_sndimension", "number", "SV-COLOR", "enable", true, "sncheckrange", "");
        save("bd_snmainfile", "number", "SV-1", "material", material, "invorg", org, "masterfiletype", type);
        // SV-0 is written directly with a blank lot number and then given dimension value SV-RED,
        // so the red row below collides with it.
        sql("insert into t_bd_snmainfile (fid, fnumber, fmaterialid, finvorgid, flotnumber, fmasterfiletypeid) values (?, ?, ?, ?, ?, ?)",
                9134L, "SV-0", material.getPkValue(), org.getPkValue(), " ", type.getPkValue());
        sql("insert into t_bd_sndimensionentry (fentryid, fid, fsndimitem, fsndimnumber) values (?, ?, ?, ?)",
                91341L, 9134L, color.getPkValue(), "SV-RED");

        // Five rows cover these cases: a duplicate of the stored SV-1 in Org1, a first SV-1 in
        // Org2, a second SV-1 in Org2 within the same batch, a disabled type with status E, and a
        // reused dimension value. Only the first Org2 row succeeds.
        DynamicObject inStore = row("bd_snmainfile", "number", "SV-1", "material", material, "invorg", org, "masterfiletype", type);
        DynamicObject otherOrg = row("bd_snmainfile", "number", "SV-1", "material", material, "invorg", org2, "masterfiletype", type);
        DynamicObject twice = row("bd_snmainfile", "number", "SV-1", "material", material, "invorg", org2, "masterfiletype", type);
        DynamicObject disabled = row("bd_snmainfile", "number", "SV-2", "material", material, "invorg", org, "masterfiletype", offType,
                "snstatus", "E");
        DynamicObject red = row("bd_snmainfile", "number", "SV-3", "material", material, "invorg", org, "masterfiletype", type);
        entry(red, "sndimentity", "sndimitem", color, "sndimnumber", "SV-RED");
        OperationResult result = run("save", "bd_snmainfile", inStore, otherOrg, twice, disabled, red);
        // The expected text includes the empty lines and the trailing line break, so any change to
        // how messages are joined breaks this assertion.
        assertEquals("同一组织下序列号重复。\n序列号类型已禁用。\n\n新增序列号状态不能为调拨在途。\n\n同一组织下序列号重复。\n序列号维度值“SV-RED”重复。\n",
                text(result));
        assertEquals(List.of(otherOrg.getPkValue()), result.getSuccessPkIds());

        DynamicObject blue = row("bd_snmainfile", "number", "SV-4", "material", material, "invorg", org, "masterfiletype", type);
        entry(blue, "sndimentity", "sndimitem", color, "sndimnumber", "SV-BLUE");
        save(blue);
        // Blue's own dimension row is written under its own id, and the re-save still succeeds, so
        // a file does not collide with its own dimension value.
        sql("insert into t_bd_sndimensionentry (fentryid, fid, fsndimitem, fsndimnumber) values (?, ?, ?, ?)",
                91342L, blue.getPkValue(), color.getPkValue(), "SV-BLUE");
        assertTrue(run("save", "bd_snmainfile", blue).isSuccess());
    }

    // J135
    @Test
    void serialWarehouseNeedsOrgSetupAndItsLocation() {
        Operations.bind("bd_snmainfile", "save", SnWarehouseValidator.class.getName());
        DynamicObject loc = save("bd_location", "number", "SW-L1");
        DynamicObject strange = save("bd_location", "number", "SW-L2");
        DynamicObject wh = row("bd_warehouse", "number", "SW-W1", "isopenlocation", true);
        // SW-W1 has locations switched on with SW-L1 as its only location. SW-L2 is not a location
        // of it.
        entry(wh, "entryentity", "location", loc);
        save(wh);
        DynamicObject unset = save("bd_warehouse", "number", "SW-W2");
        // The setup row ties SW-W1 to Org1. SW-W2 has no setup row, so it is reported as not
        // belonging to Org1.
        save("im_warehousesetup", "org", org, "warehouse", wh, "startstatus", "B", "enable", true);
        DynamicObject good = row("bd_snmainfile", "number", "SW-1", "curinvorg", org, "curwarehous", wh, "curlocation", loc);
        // SW-2 gives a warehouse without an org, SW-3 a location without a warehouse, SW-4 an
        // unlinked warehouse, and SW-5 a foreign location. Each produces one message, in this
        // order.
        OperationResult result = run("save", "bd_snmainfile", good,
                row("bd_snmainfile", "number", "SW-2", "curwarehous", wh),
                row("bd_snmainfile", "number", "SW-3", "curlocation", loc),
                row("bd_snmainfile", "number", "SW-4", "curinvorg", org, "curwarehous", unset),
                row("bd_snmainfile", "number", "SW-5", "curinvorg", org, "curwarehous", wh, "curlocation", strange));
        assertEquals("仓库“SW-W1”必须关联当前组织，请补充当前组织。\n仓位“SW-L1”必须关联仓库，请补充仓库。\n"
                + "仓库“SW-W2”不隶属于当前组织“ST-O1”。\n仓位“SW-L2”不隶属于仓库“SW-W1”。", text(result));
        assertEquals(List.of(good.getPkValue()), result.getSuccessPkIds());
    }

    // J136
    @Test
    void serialRangeCannotExposeDuplicatesOrShrinkOverManyFiles() {
        Operations.bind("bd_sndimension", "save", SnParameteSaveValidator.class.getName());
        DynamicObject range = snumberRange(",1,");
        // Two files share the number SP-DUP under inventory orgs 1 and 2. Clearing the range
        // exposes the duplicate, and ",1,2," is accepted.
        sql("insert into t_bd_snmainfile (fid, fnumber, finvorgid) values (?, ?, ?)", 9136L, "SP-DUP", 1L);
        sql("insert into t_bd_snmainfile (fid, fnumber, finvorgid) values (?, ?, ?)", 9137L, "SP-DUP", 2L);
        try {
            range.set("sncheckrange", "");
            assertTrue(text(run("save", "bd_sndimension", range)).contains("序列号“SP-DUP”已重复，不可修改。"));
            range.set("sncheckrange", ",1,2,");
            assertTrue(run("save", "bd_sndimension", range).isSuccess());

            // system_range(1, 10001) adds 10001 SP-BULK files with ids from 9200001 before the
            // range changes are tried.
            sql("insert into t_bd_snmainfile (fid, fnumber) select x + 9200000, 'SP-BULK' from system_range(1, 10001)");
            // From the stored ",1,2,", dropping 2 counts as narrowing. Swapping in 3 or replacing
            // the range counts as changing. Only the superset ",1,2,3," is accepted.
            range.set("sncheckrange", ",1,");
            assertEquals("已存在主档数据，唯一性校验范围不能改小，请删除数据后再修改。", text(run("save", "bd_sndimension", range)));
            range.set("sncheckrange", ",2,3,");
            assertEquals("已存在主档数据，唯一性校验范围不能更改，请删除数据后再修改。", text(run("save", "bd_sndimension", range)));
            range.set("sncheckrange", ",3,");
            assertEquals("已存在主档数据，唯一性校验范围不能更改，请删除数据后再修改。", text(run("save", "bd_sndimension", range)));
            range.set("sncheckrange", ",1,2,3,");
            assertTrue(run("save", "bd_sndimension", range).isSuccess());
        } finally {
            // The raw rows are removed even when an assertion fails, because they are written into
            // a table that the other serial-number tests also read.
            sql("delete from t_bd_snmainfile where fnumber in ('SP-DUP', 'SP-BULK')");
        }
    }
}
