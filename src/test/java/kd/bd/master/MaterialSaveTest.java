/*
 * Tests material save validators and the release-bill audit validator. Each test binds one class,
 * stores fixtures with TestData.save, runs the bound operation over a batch and reads the messages
 * per zero-based row through byRow. setUp gives every test a fresh org in the bd_material control
 * view and two units, PCS and BOX. material builds an unsaved row with the given number, that org
 * and base unit PCS, then applies extra field/value pairs; row V2 relies on a later baseunit pair
 * replacing PCS.
 */
package kd.bd.master;

import static kd.host.TestData.byRow;
import static kd.host.TestData.row;
import static kd.host.TestData.save;
import static kd.host.TestData.withEntry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.master.validator.MaterialSaveValidator;
import kd.bd.master.validator.bill.MaterialReleaseBillAuditValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.host.Operations;
import kd.host.TestData;

class MaterialSaveTest {
    private DynamicObject org;
    private DynamicObject pcs;
    private DynamicObject box;

    @BeforeEach
    void setUp() {
        TestData.resetWithRoot();
        org = save("bos_org", "number", "O1", "enable", "1");
        TestData.ctrlView(new String[] {"bd_material"}, org);
        pcs = save("bd_measureunits", "number", "PCS");
        box = save("bd_measureunits", "number", "BOX");
    }

    private DynamicObject material(String number, Object... values) {
        return TestData.set(row("bd_material", "number", number, "createorg", org, "baseunit", pcs), values);
    }

    @Test
    void variantSaveSetsFlagAndChecksItsConfiguredMaterial() {
        Operations.bind("bd_material", "save", VariantMaterialSavePlugin.class.getName());
        // CFG is accepted as a related configured material, while PLAIN is refused as one in row
        // V2.
        DynamicObject config = save("bd_material", "number", "CFG", "baseunit", pcs, "configproperties", "2");
        DynamicObject plain = save("bd_material", "number", "PLAIN", "baseunit", pcs, "configproperties", "1");
        DynamicObject withBom = material("V3", "relconfigmaterial", config);
        // REFD is stored with a fixed id so that the raw insert below can reference it. That
        // inserted row is a material whose frelconfigmaterial points at REFD, so REFD counts as
        // referenced.
        save("bd_material", "id", 9001L, "number", "REFD", "configproperties", "1");
        // The row is written straight to the table and bypasses every plugin. It is deleted after
        // both runs.
        DB.execute(DBRoute.basedata, "insert into t_bd_material (fid, frelconfigmaterial) values (?, ?)", new Object[] {9002L, 9001L});

        // Row order: V1 is valid, V2 breaks three variant rules at once, V3 has a configured
        // material and no BOM yet, and REFD is the referenced material whose configproperties is
        // "1".
        OperationResult result = Operations.run("bd_material", "save", new DynamicObject[] {material("V1", "relconfigmaterial", config),
            material("V2", "relconfigmaterial", plain, "baseunit", box, "configproperties", "2"), withBom,
            BusinessDataServiceHelper.loadSingle(9001L, "bd_material")}, null);
        // The BOM is saved only after the first run, so V3 passes there and is refused on the
        // second save.
        save("pdm_mftbom", "material", withBom);
        OperationResult bom = Operations.run("bd_material", "save", new DynamicObject[] {withBom}, null);
        DB.execute(DBRoute.basedata, "delete from t_bd_material where fid = ?", new Object[] {9002L});

        Map<Integer, List<String>> rows = byRow(result);
        // V2's messages cover, in this order, the unit mismatch with its configured material, its
        // own config property, and the config property of PLAIN.
        assertEquals(List.of("变式物料与“关联配置物料”的基本单位不一致，请修改。", "变式物料的“配置属性”应该为空。",
                "变式物料的“关联配置物料”的“配置属性”应该为配置件。"), rows.get(1));
        assertEquals(List.of("“物料”的字段“关联配置物料”引用了此数据，“配置属性”应该为配置件。"), rows.get(3));
        // Rows 0 and 2 produced no messages, so V1 and V3 saved on the first run.
        assertEquals(2, rows.size());
        DynamicObject v1 = BusinessDataServiceHelper.loadSingle("bd_material", new QFilter[] {new QFilter("number", "=", "V1")});
        // The saved V1 has isvariant "1", which the plugin set because the row names a related
        // configured material.
        assertEquals("1", v1.getString("isvariant"));
        assertEquals(List.of("变式物料不允许存在BOM结构。"), byRow(bom).get(0));
    }

    @Test
    void materialSaveValidatorChecksUnitsAuxPropertiesAndServiceAttributes() {
        Operations.bind("bd_material", "save", MaterialSaveValidator.class.getName());
        // A conversion of type "1" between PCS and BOX makes BOX unacceptable as an auxiliary
        // unit. Row M4 shows that using the base unit itself as the auxiliary unit is refused too.
        save("bd_measureunitconv", "srcmuid", pcs, "desmuid", box, "converttype", "1");
        DynamicObject color = save("bd_auxproperty", "number", "COLOR", "name", "Color");
        DynamicObject used = save("bd_material", "number", "M0", "baseunit", pcs, "isuseauxpty", true);
        // An aux-property value range on M0 refers to COLOR, which gives row 2 its second message.
        save("bd_auxptyvalue", "material", used, "auxpty", color);
        // The create org is set only in memory after M0 was stored, and the row is saved again in
        // the batch.
        used.set("createorg", org);
        DynamicObject otherEntity = save("bos_entityobject", "number", "bd_customer");
        // The service attribute points at the entity object for bd_customer, not bd_material, so
        // M3 is refused.
        DynamicObject attribute = save("bd_serviceattribute", "number", "SA", "entity", otherEntity);
        DynamicObject service = material("M3");
        // The attribute goes into M3's serviceattribute entry as fbasedataid.
        withEntry(service, "serviceattribute", "fbasedataid", attribute);

        OperationResult result = Operations.run("bd_material", "save", new DynamicObject[] {material("M1", "auxptyunit", box),
            material("M2", "isuseauxpty", true), used, service, material("M4", "auxptyunit", pcs)}, null);

        Map<Integer, List<String>> rows = byRow(result);
        String unit = "辅助单位和基本单位之间只能为浮动换算类型；和基本单位有递归固定换算关系的其他单位，与辅助单位也只能浮动换算。";
        assertEquals(List.of(unit), rows.get(0));
        assertEquals(List.of("已启用辅助属性，请填写辅助属性。"), rows.get(1));
        // M0 gets two messages: aux properties are enabled with none filled, and the value range
        // refers to Color.
        assertEquals(List.of("已启用辅助属性，请填写辅助属性。", "操作失败，辅助属性值范围引用了辅助属性“Color”。"), rows.get(2));
        assertEquals(List.of("导入业务属性的关联实体不是物料。"), rows.get(3));
        assertEquals(List.of(unit), rows.get(4));
    }

    @Test
    void onlyAConfiguredCodeReferenceStopsChangingTheConfigProperty() {
        Operations.bind("bd_material", "save", MaterialSaveValidator.class.getName());
        // The parameter record with id 1 is stored with references set to false.
        save("bd_materialbgparam", "id", 1L, "references", false);
        DynamicObject ordered = save("bd_material", "number", "M5", "baseunit", pcs, "configproperties", "2");
        DynamicObject coded = save("bd_material", "number", "M6", "baseunit", pcs, "configproperties", "2");
        // M5 is referenced by a purchase order bill and M6 by a configured code. Only M6 is
        // expected to be refused.
        save("pm_purorderbill", "material", ordered);
        save("bd_configuredcode", "material", coded);
        // Freshly loaded copies are changed, so the stored value is still "2" while the batch sets
        // "3".
        DynamicObject[] changed = {BusinessDataServiceHelper.loadSingle(ordered.getPkValue(), "bd_material"),
            BusinessDataServiceHelper.loadSingle(coded.getPkValue(), "bd_material")};
        for (DynamicObject m : changed) {
            m.set("configproperties", "3");
        }

        // The whole map is compared, so M5 at index 0 must have produced no message.
        assertEquals(Map.of(1, List.of("物料已被配置号基础资料物料属性引用，不允许修改物料的物料类型或者配置属性的值。")),
                byRow(Operations.run("bd_material", "save", changed, null)));
    }

    @Test
    void releaseBillAuditNeedsOneControlStrategy() {
        Operations.bind("bd_materialreleasebill", "audit", MaterialReleaseBillAuditValidator.class.getName());
        DynamicObject shared = save("bd_material", "number", "T1", "ctrlstrategy", "5");
        DynamicObject own = save("bd_material", "number", "T2", "ctrlstrategy", "2");
        // B1 has strategy "5", matching its entry material T1. B2 has "5" while its entry material
        // T2 has "2". B3 has no strategy.
        DynamicObject good = withEntry(row("bd_materialreleasebill", "billno", "B1", "ctrlstrategy", "5"), "billentry", "templatematerial", shared);
        DynamicObject mixed = withEntry(row("bd_materialreleasebill", "billno", "B2", "ctrlstrategy", "5"), "billentry", "templatematerial", own);
        DynamicObject none = row("bd_materialreleasebill", "billno", "B3");

        Map<Integer, List<String>> rows = byRow(Operations.run("bd_materialreleasebill", "audit", new DynamicObject[] {good, mixed, none}, null));

        // Row 0 passed audit, as its status C checked below confirms.
        assertEquals(List.of("分录行模版物料和单据模版物料的管控策略必须相同。"), rows.get(1));
        assertEquals(List.of("管控策略不能为空。"), rows.get(2));
        assertEquals(2, rows.size());
        assertTrue(BusinessDataServiceHelper.loadSingle("bd_materialreleasebill", new QFilter[] {new QFilter("billno", "=", "B1")})
                .getString("status").equals("C"));
    }
}
