/*
 * Exercises the master-data helpers against the in-memory host that TestData sets up. It covers
 * partner-role upkeep when suppliers are deleted or moved, the partner reference check, the checks
 * and defaults for generating material business info, disabling business infos, building unit
 * rows, tab visibility and the bill-parameter collaboration check. Each test starts from a reset
 * store that holds the root org plus the enabled org O1, with user 42 as the current user.
 * tearDown restores the request context so that the user id does not carry into other test
 * classes.
 */
package kd.bd.master.helper;

import static kd.host.TestData.ext;
import static kd.host.TestData.save;
import static kd.host.TestData.withEntry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.master.vo.BillParamterCkVo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.OperationContext;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.host.TestData;

class MasterHelpersTest {
    /**
     * Enabled org O1, saved in setUp, which the tests use as the org of control views and as the
     * org that permissions are granted on.
     */
    private DynamicObject org;

    @BeforeEach
    void setUp() {
        // The reset comes before the save, so that O1 is stored in the freshly reset data rather
        // than being cleared with it.
        TestData.resetWithRoot();
        org = save("bos_org", "number", "O1", "enable", "1");
        // User 42 is the user that the permission grants below target and the user expected as
        // disabler when materials are disabled.
        RequestContext.get().setCurrUserId(42L);
    }

    @AfterEach
    void tearDown() {
        // Undoes the user id set in setUp.
        TestData.restoreContext();
    }

    @Test
    void deletedSuppliersDropTheirPartnersOrTheirRole() {
        // B1 holds only role code 1, so it is left with no role once its only supplier goes.
        DynamicObject onlySupplier = save("bd_bizpartner", "number", "B1", "partnerrole", ",1,");
        // B2 also holds role code 2, so it survives with that role alone.
        DynamicObject alsoCustomer = save("bd_bizpartner", "number", "B2", "partnerrole", ",1,2,");
        DynamicObject stillUsed = save("bd_bizpartner", "number", "B3", "partnerrole", ",1,");
        DynamicObject[] suppliers = {save("bd_supplier", "number", "S1", "bizpartner", onlySupplier),
            save("bd_supplier", "number", "S2", "bizpartner", alsoCustomer), save("bd_supplier", "number", "S3", "bizpartner", stillUsed)};
        // S4 is not deleted and keeps B3 referenced, so B3 must keep role 1.
        save("bd_supplier", "number", "S4", "bizpartner", stillUsed);

        // prepareOperParams runs before the delete, while the suppliers' rows still exist, and its
        // context is handed to dealWithBizPartner afterwards.
        OperationContext ctx = BizpartnerHelper.prepareOperParams(new BeforeOperationArgs("delete", suppliers), "bd_supplier");
        DeleteServiceHelper.delete("bd_supplier", new QFilter[] {new QFilter("number", "in", List.of("S1", "S2", "S3"))});
        // Role code "1" is the role taken away from partners that no longer have a supplier.
        BizpartnerHelper.dealWithBizPartner(new AfterOperationArgs("delete", suppliers), ctx, "bd_supplier", "1");

        // Net effect: B1 is removed entirely, B2 drops to ",2," and B3 is untouched.
        assertFalse(QueryServiceHelper.exists("bd_bizpartner", new QFilter[] {new QFilter("number", "=", "B1")}));
        assertEquals(",2,", BusinessDataServiceHelper.loadSingle(alsoCustomer.getPkValue(), "bd_bizpartner").getString("partnerrole"));
        assertEquals(",1,", BusinessDataServiceHelper.loadSingle(stillUsed.getPkValue(), "bd_bizpartner").getString("partnerrole"));
    }

    @Test
    void movedSuppliersLeaveTheRoleWithPartnersThatStillHaveSuppliers() {
        DynamicObject a = save("bd_bizpartner", "number", "B1", "partnerrole", ",1,");
        DynamicObject b = save("bd_bizpartner", "number", "B2", "partnerrole", ",1,");
        DynamicObject target = save("bd_bizpartner", "number", "B3", "partnerrole", ",2,");
        List<Long> moved = new ArrayList<>();
        // Two suppliers per partner; each number is taken from the list size before the add, so
        // the suppliers are S0 to S3.
        for (DynamicObject partner : new DynamicObject[] {a, a, b, b}) {
            DynamicObject s = save("bd_supplier", "number", "S" + moved.size(), "bizpartner", partner);
            // masterid is pointed at the supplier's own pk and the supplier is saved again, so the
            // moved ids are the stored ids.
            s.set("masterid", s.getPkValue());
            moved.add(save(s).getLong("id"));
        }

        // Moves S0 (of a) and S2 (of b) to the target; a and b still have S1 and S3, so they keep
        // ",1,", while the target gains role 1 next to its 2.
        new BizpartnerHelper().updateSupplierBizPartner(List.of(moved.get(0), moved.get(2)), target.getLong("id"));

        assertEquals(",1,", BusinessDataServiceHelper.loadSingle(a.getPkValue(), "bd_bizpartner").getString("partnerrole"));
        assertEquals(",1,", BusinessDataServiceHelper.loadSingle(b.getPkValue(), "bd_bizpartner").getString("partnerrole"));
        assertEquals(",1,2,", BusinessDataServiceHelper.loadSingle(target.getPkValue(), "bd_bizpartner").getString("partnerrole"));
    }

    @Test
    void partnerReferencedByOtherBillsIsReportedWhenCheckIsOn() {
        // The reference check is off until the master parameter enablepartnerrefcheck is set.
        assertFalse(BizpartnerHelper.isEnablePartnerRefCheck());
        TestData.masterParams(Map.of("enablepartnerrefcheck", true));
        assertTrue(BizpartnerHelper.isEnablePartnerRefCheck());
        DynamicObject used = save("bd_bizpartner", "number", "B1");
        DynamicObject free = save("bd_bizpartner", "number", "B2");
        // B1 is referenced by customer C1 and by an AR bill through asstact, while B2 is
        // referenced only by C2.
        DynamicObject customer = save("bd_customer", "number", "C1", "bizpartner", used);
        save("ar_finarbill", "billno", "AR1", "asstact", used);
        // The bill's display name is set here because the message quotes it.
        EntityMetadataCache.getDataEntityType("ar_finarbill").setDisplayName(new LocaleString("财务应收单"));

        Map<Object, String> result = BizpartnerHelper.bizpartnerReferenceChecking(ext(customer,
                save("bd_customer", "number", "C2", "bizpartner", free)));

        // Only C1, whose partner is also used by the AR bill, is reported; the map is keyed by the
        // customer's pk.
        assertEquals(1, result.size());
        assertTrue(result.get(customer.getPkValue()).startsWith("存在引用不能被删除，“财务应收单”的字段“"), result.toString());
    }

    @Test
    void bizInfoGenerationChecksOrgPermissionAndViewAndSetsStrategy() {
        DynamicObject other = save("bos_org", "number", "O2", "enable", "1");
        // The purchase-info control view holds only O1, so O2 is outside it.
        TestData.ctrlView(new String[] {"bd_materialpurchaseinfo"}, org);
        FormMetadataCache.register("bd_materialpurchaseinfo", "bd_materialpurchaseinfo");
        String orgId = org.getPkValue().toString();

        // With no grant yet, the permission check fails first.
        KDBizException noRight = assertThrows(KDBizException.class,
                () -> GenerateMaterialBizInfoHelper.beforeGenerateChecking(orgId, "bd_materialpurchaseinfo"));
        assertEquals("您没有该组织的物料采购信息新增权限，不允许生成。", noRight.getMessage());
        // Both orgs are granted so that the later failure for O2 can only come from the view
        // check.
        PermissionServiceHelper.grant(42L, org.getLong("id"), "bd_materialpurchaseinfo", "47156aff000000ac");
        PermissionServiceHelper.grant(42L, other.getLong("id"), "bd_materialpurchaseinfo", "47156aff000000ac");
        GenerateMaterialBizInfoHelper.beforeGenerateChecking(orgId, "bd_materialpurchaseinfo");
        KDBizException notInView = assertThrows(KDBizException.class,
                () -> GenerateMaterialBizInfoHelper.beforeGenerateChecking(other.getPkValue().toString(), "bd_materialpurchaseinfo"));
        assertEquals("组织无采购职能或在采购业务视图中不存在，不允许生成。", notInView.getMessage());

        DynamicObject info = TestData.row("bd_materialpurchaseinfo", "number", "M1");
        GenerateMaterialBizInfoHelper.setTargetBillFields(ext(info), orgId, "bd_materialpurchaseinfo");
        // setTargetBillFields writes the given org as createorg and the control strategy "5".
        assertEquals(org.getLong("id"), info.getLong("createorg_id"));
        assertEquals("5", info.getString("ctrlstrategy"));
    }

    @Test
    void disablingMaterialsDisablesEveryBusinessInfo() {
        DynamicObject material = save("bd_material", "number", "M1");
        List<String> infos = List.of("bd_materialinventoryinfo", "bd_materialsalinfo", "bd_materialpurchaseinfo",
                "bd_materialmftinfo", "bd_inspect_cfg", "bd_materialcalinfo", "mpdm_materialplan");
        for (String info : infos) {
            // One enabled info row per entity, each tied to the material through masterid.
            save(info, "masterid", material.getLong("id"), "enable", "1");
        }
        // masterid 1L is not the material, so this row must stay enabled.
        DynamicObject otherInfo = save("bd_materialsalinfo", "masterid", 1L, "enable", "1");

        MaterialServiceHelper.updateMaterialInfo(new ArrayList<>(List.of(material.getPkValue())));

        for (String info : infos) {
            DynamicObject row = QueryServiceHelper.queryOne(info, "enable,disabler", new QFilter[] {new QFilter("masterid", "=", material.getPkValue())});
            assertEquals("0", row.getString("enable"), info);
            // The disabler is the current user, 42.
            assertEquals("42", row.getString("disabler"), info);
        }
        assertEquals("1", BusinessDataServiceHelper.loadSingle(otherInfo.getPkValue(), "bd_materialsalinfo").getString("enable"));
    }

    @Test
    void unitRowsAreBuiltOncePerUnitAndOldOnesQueued() {
        DynamicObject pcs = save("bd_measureunits", "number", "PCS");
        DynamicObject material = save("bd_material", "number", "M1");
        // Three entry rows: PCS with numerator 12 and a convert type, PCS again with numerator 6,
        // and a row with no unit.
        withEntry(material, "entryentity", "measureunitid", pcs, "numerator", 12, "denominator", 1, "converttype", "1");
        withEntry(material, "entryentity", "measureunitid", pcs, "numerator", 6);
        withEntry(material, "entryentity", "numerator", 3);
        List<DynamicObject> units = new ArrayList<>();
        List<Object> deletes = new ArrayList<>();

        // Only the material whose pk string maps to true in the first argument is processed.
        MaterialServiceHelper.updateMaterialUnit(Map.of(material.getPkValue().toString(), true), units, deletes, material);

        // One row comes back, built from the first PCS row (numerator 12); the repeated PCS row
        // and the unit-less row add none.
        assertEquals(1, units.size());
        assertEquals(12, units.get(0).getInt("numerator"));
        assertEquals(pcs.getLong("id"), units.get(0).getLong("measureunitid_id"));
        assertEquals(material.getPkValue(), units.get(0).get("materialid"));
        // The material's pk is queued so that its old unit rows can be replaced.
        assertEquals(List.of(material.getPkValue()), deletes);
    }

    @Test
    void businessTabIsVisibleOnlyToPermittedUseOrgInItsView() {
        TestData.ctrlView(new String[] {"bd_materialsalinfo"}, org);
        // The material entity is placed in app "bd" for the permission lookup.
        EntityMetadataCache.getDataEntityType("bd_material").setAppId("bd");
        DynamicObject material = save("bd_material", "number", "M1", "useorg", org, "enable", "1", "enablesale", true);

        // Visibility needs three things: the use org is in the sales view, user 42 has the right
        // there, and enablesale is on; the first and last asserts each drop one of them.
        assertFalse(MaterialServiceHelper.isMaterialBizVisible(material, "bd_materialsalinfo", "enablesale"));
        PermissionServiceHelper.grant(42L, org.getLong("id"), "bd_materialsalinfo", "47150e89000000ac");
        assertTrue(MaterialServiceHelper.isMaterialBizVisible(material, "bd_materialsalinfo", "enablesale"));
        material.set("enablesale", false);
        assertFalse(MaterialServiceHelper.isMaterialBizVisible(material, "bd_materialsalinfo", "enablesale"));
    }

    @Test
    void collaborationRefusesSubInfosAuditedOnSubmit() {
        DBRoute sys = DBRoute.of("sys");
        // With no rows for either form, getBillParameter returns null.
        DB.execute(sys, "delete from t_bas_billparameter where fformid in ('bd_material', 'bd_materialsalinfo')");
        assertNull(MaterialServiceHelper.getBillParameter());
        // Collaboration on with no sub-info parameter succeeds.
        DB.execute(sys, "insert into t_bas_billparameter (fformid, fdata) values ('bd_material', '{\"mtcollaboration\":true}')");
        assertTrue(MaterialServiceHelper.getBillParameter().isSuccess());
        DB.execute(sys, "insert into t_bas_billparameter (fformid, fdata) values ('bd_materialsalinfo', '{\"submitandaudit\":true}')");
        BillParamterCkVo refused = MaterialServiceHelper.getBillParameter();
        // The rows are removed before the asserts, so a failing assert still leaves the table
        // clean.
        DB.execute(sys, "delete from t_bas_billparameter where fformid in ('bd_material', 'bd_materialsalinfo')");

        assertFalse(refused.isSuccess());
        assertEquals("保存失败，物料销售信息开启了“提交后自动审核”参数。\r\n", refused.getMessage());
        // Once the rows are gone, the parameter map for bd_material is empty.
        assertEquals(Map.of(), MaterialServiceHelper.getBillParameterWithForm("bd_material"));
    }
}
