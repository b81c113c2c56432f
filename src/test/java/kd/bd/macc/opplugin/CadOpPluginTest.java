/*
 * Exercises the cost-accounting operation plugins for cost types, cost BOMs and routers on the
 * kd.host harness. Each test binds one plugin class to an entity operation with Operations.bind,
 * builds rows with the TestData helpers, and runs the operation or an import. It then checks which
 * primary keys succeeded, the exact messages in their order, and what was stored. setUp resets
 * TestData and saves an org, two units, two materials and a BOM type, which the bom and route
 * builders reuse, so those builders only work after setUp has run.
 */
package kd.bd.macc.opplugin;

import static kd.host.TestData.costType;
import static kd.host.TestData.entry;
import static kd.host.TestData.id;
import static kd.host.TestData.messages;
import static kd.host.TestData.row;
import static kd.host.TestData.run;
import static kd.host.TestData.save;
import static kd.host.TestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.host.Operations;
import kd.host.TestData;

class CadOpPluginTest {

    private static final String BOM = "cad_costbom";
    private static final String ROUTER = "cad_router";

    /**
     * Master data saved fresh for every test. m1 has base unit pcs and c1 has base unit kg, and
     * the unit-mismatch and unit-fill checks below depend on that difference.
     */
    private DynamicObject org;
    private DynamicObject pcs;
    private DynamicObject kg;
    private DynamicObject m1;
    private DynamicObject c1;
    private DynamicObject type;

    @BeforeEach
    void setUp() {
        // Clears what the previous test saved, so the pk lists and unfiltered queries below see
        // only this test's rows.
        TestData.reset();
        org = save("bos_org", "number", "O1", "name", "Org1");
        pcs = save("bd_measureunits", "number", "pcs", "name", "Pcs");
        kg = save("bd_measureunits", "number", "kg", "name", "Kg");
        m1 = save("bd_material", "number", "M1", "baseunit", pcs, "status", "C", "enable", "1");
        c1 = save("bd_material", "number", "C1", "baseunit", kg, "status", "C", "enable", "1");
        type = save("cad_bomtype", "number", "T1", "purpose", "A");
    }

    /**
     * Builds a BOM with one component through the varargs overload, then sets one extra header
     * field, as in bom("B6", m1, c1, "iscoproduct", true) or a null type.
     */
    private DynamicObject bom(String number, DynamicObject material, DynamicObject component, String key, Object value) {
        return set(bom(number, material, component), key, value);
    }

    /**
     * Builds a BOM row through row, not save, with createorg org and type type. It adds one
     * component entry per argument with a zero scrap rate, so a call with no components leaves the
     * entry collection empty, which is the empty-component case in the submit tests.
     */
    private DynamicObject bom(String number, DynamicObject material, DynamicObject... components) {
        DynamicObject bom = row(BOM, "number", number, "createorg", org, "material", material, "type", type);
        for (DynamicObject c : components) {
            entry(bom, "entry", "entrymaterial", c, "entryscraprate", BigDecimal.ZERO);
        }
        return bom;
    }

    @Test
    void unauditIsRefusedWhileOtherDataUsesTheCostType() {
        Operations.bind("cad_costtype", "unaudit", CostTypeUnAuditOpPlugin.class.getName());
        DynamicObject used = costType("A", "0", org, "C");
        DynamicObject free = costType("B", "0", org, "C");
        // used is referenced by three other entities and free by none, so only free is expected to
        // pass.
        save("cad_matcostinfo", "costtype", used);
        save("cad_purprices", "costtype", used);
        save("cad_bomsetting", "costtype", used);
        OperationResult result = run("unaudit", "cad_costtype", used, free);

        assertEquals(List.of(free.getPkValue()), result.getSuccessPkIds());
        // Each referencing entity gives one message, all for the same cost type, in the order the
        // references were saved above.
        assertEquals(List.of("“物料成本信息”已引用该成本类型，不能反审核。", "“采购价格”已引用该成本类型，不能反审核。",
                "“BOM核算配置”已引用该成本类型，不能反审核。"), messages(result));
        // free's status changes to A after the unaudit, while the refused used keeps C.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(free.getPkValue(), "cad_costtype").getString("status"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(used.getPkValue(), "cad_costtype").getString("status"));
    }

    @Test
    void costBomImportChecksRowsAndFillsTheControlStrategy() {
        // The import runs through the save operation, so binding CostBomImportOp to save makes its
        // checks run on every imported row.
        Operations.bind(BOM, "save", CostBomImportOp.class.getName());
        // A control-strategy record for cad_costbom with value 5, which the saved B1 is expected
        // to carry.
        save("bd_bdctrlstrtgy", "entity", BOM, "ctrlstrategy", "5");
        // C2 is saved without status or enable, unlike C1.
        save("bd_material", "number", "C2", "baseunit", kg);
        String good = "{'createorg':{'number':'O1'},'number':'B1','material':{'number':'M1'},"
                + "'copentry':[{'copentrymaterial':{'number':'C2'}}],"
                + "'entry':[{'entrymaterial':{'number':'C1'},'entryunit':{'number':'kg'}},{'entrymaterial':{'number':'C2'}}]}";
        // Logger rows count from 1, so the five objects are rows 1 to 5. B2 has no createorg, B3
        // lists the product M1 as a co-product, B4 gives C1 the unit pcs while C1's base unit is
        // kg, and B5, with one empty co-product row, is not among the failures. The last map names
        // the base-data entity that each number reference is resolved against.
        ImportLogger logger = Operations.runImport(BOM, BatchImportPlugin.class.getName(), List.of(JSON.parseObject(good),
                JSON.parseObject("{'number':'B2','material':{'number':'M1'}}"),
                JSON.parseObject("{'createorg':{'number':'O1'},'number':'B3','material':{'number':'M1'},'copentry':[{'copentrymaterial':{'number':'M1'}}]}"),
                JSON.parseObject(good.replace("B1", "B4").replace("'kg'", "'pcs'").replace("'copentry':[{'copentrymaterial':{'number':'C2'}}],", "")),
                JSON.parseObject("{'createorg':{'number':'O1'},'number':'B5','material':{'number':'M1'},'copentry':[{}]}")), null,
                Map.of("createorg", "bos_org", "material", "bd_material", "entry.entrymaterial", "bd_material",
                        "entry.entryunit", "bd_measureunits", "copentry.copentrymaterial", "bd_material"));

        assertEquals(Set.of(2, 3, 4), logger.getFailedRows());
        assertEquals(List.of("导入失败。创建组织未填写,请检查。"), logger.getLogs().get(2));
        assertEquals(List.of("导入失败。主产品、联产品、副产品编号存在重复。"), logger.getLogs().get(3));
        assertEquals(List.of("组件“编号：C1”计量单位和组件编号对应物料基本单位不匹配。"), logger.getLogs().get(4));
        // The query has no filter, and the assertions show that B1 was stored with strategy 5,
        // taken from the record saved above.
        DynamicObject saved = QueryServiceHelper.queryOne(BOM, "number,ctrlstrategy", null);
        assertEquals("B1", saved.getString("number"));
        assertEquals("5", saved.getString("ctrlstrategy"));
    }

    @Test
    void bomSaveNeedsHeaderFieldsAndRefusesDuplicates() {
        Operations.bind(BOM, "save", CadBomOpValidate.class.getName());
        DynamicObject first = bom("B1", m1, c1);
        // A plain BOM saves with no messages, and ctrlstrategy is filled with 5 although this test
        // saves no control-strategy record.
        assertEquals(List.of(), messages(run("save", BOM, first)));
        assertEquals("5", first.getString("ctrlstrategy"));

        // m2 and M3 carry no status or enable fields, and configproperties 2 marks cfg as a
        // configured part.
        DynamicObject m2 = save("bd_material", "number", "M2");
        DynamicObject cfg = save("bd_material", "number", "CF", "configproperties", "2");
        DynamicObject emptyRow = bom("B2", m2, c1);
        emptyRow.getDynamicObjectCollection("entry").get(0).set("entrymaterial", null);
        // Expected outcome, in order. B2 fails on its cleared component, B3 repeats the saved B1
        // for the same material, B4 has no createorg, and B5 uses a configured part without a
        // config code. B6 and B7 succeed, and B7 has no components at all.
        OperationResult result = run("save", BOM, emptyRow, bom("B3", m1, c1), row(BOM, "number", "B4"),
                bom("B5", m2, cfg), bom("B6", save("bd_material", "number", "M3"), c1), bom("B7", m2));
        assertEquals(List.of("组件分录第1行，组件编号为空，请填写组件编号。",
                "在使用组织“Org1”下存在“生产组织”、“产品编号”、“BOM类型”、“版本号”、“替代号”、“辅助属性”、“同步时间”相同的BOM数据“B1(Org1)”，请至少修改一项。",
                "请填写“创建组织”。", "组件分录第1行，组件编号“CF”对应物料为配置件，请填写“配置号”。"), messages(result));
        assertEquals(2, result.getSuccessPkIds().size());
    }

    @Test
    void bomSubmitChecksHeaderAndComponentRows() {
        Operations.bind(BOM, "submit", CadBomSubmitValidate.class.getName());
        DynamicObject good = bom("B1", m1, c1);
        // Denominator 3 with no numerator set gives the stored entryqty 0.3333333334, one third
        // rounded up at the tenth decimal.
        good.getDynamicObjectCollection("entry").get(0).set("entryqtydenominator", new BigDecimal("3"));
        DynamicObject copro = bom("B3", m1, c1);
        copro.set("iscoproduct", true);
        // good passes. B2 has M1 as both product and component, and copro sets the flag but has no
        // co-product rows. The empty number fails the header check, and B5 has no components.
        OperationResult result = run("submit", BOM, good, bom("B2", m1, m1), copro, bom("", m1, c1), bom("B5", m1));

        assertEquals(List.of(good.getPkValue()), result.getSuccessPkIds());
        assertEquals(List.of("组件分录第1行，组件编号“M1”与“产品编号”重复。", "已勾选联副产品，联副产品分录不能为空。",
                "请填写“BOM编号”。", "组件分录不能为空。"), messages(result));
        DynamicObject entry = BusinessDataServiceHelper.loadSingle(good.getPkValue(), BOM).getDynamicObjectCollection("entry").get(0);
        assertEquals(new BigDecimal("0.3333333334"), entry.getBigDecimal("entryqty"));
        // The component row's unit was never set, so it is filled from C1's base unit, kg.
        assertEquals("kg", entry.getDynamicObject("entryunit").getString("number"));
    }

    @Test
    void manuorgMustHaveProductionDutyOrBeCommissioned() {
        Operations.bind(BOM, "save", CadBomAndRouterManuorgValidate.class.getName());
        DynamicObject plant = save("bos_org", "number", "P1");
        DynamicObject other = save("bos_org", "number", "P2");
        // plant sits under org in view 10, and both plant and other are registered in view 04.
        // Only plant is linked to org, and that link is what separates good from bad.
        save("bos_org_structure", "view", "10", "org", id(plant), "parent", id(org));
        save("bos_org_structure", "view", "04", "org", id(plant));
        save("bos_org_structure", "view", "04", "org", id(other));
        DynamicObject noOrg = row(BOM, "number", "B0", "manuorg", plant);
        DynamicObject good = row(BOM, "number", "B1", "createorg", org, "manuorg", plant);
        DynamicObject bad = row(BOM, "number", "B2", "createorg", org, "manuorg", other);
        OperationResult result = run("save", BOM, noOrg, good, bad, row(BOM, "number", "B3", "createorg", org));

        // The successes are good and then B3, which has no manuorg. B3's pk is read from the
        // result because that row was built inline. noOrg fails for its missing createorg.
        assertEquals(List.of(good.getPkValue(), result.getSuccessPkIds().get(1)), result.getSuccessPkIds());
        assertEquals(List.of("请按要求填写创建组织", "创建组织与生产组织之间的生产职能和委托关系不正确，请检查。"), messages(result));
    }

    /**
     * Builds a router whose name equals its number, with the shared org and unit pcs, then applies
     * the extra key/value pairs. These may override the defaults, as with unit null or an empty
     * name.
     */
    private DynamicObject route(String number, String processtype, boolean main, Object... values) {
        return set(row(ROUTER, "number", number, "name", number, "createorg", org, "processtype", processtype,
                "ismainprocess", main, "unit", pcs), values);
    }

    @Test
    void routerSaveNeedsFieldsByProcessTypeAndNoTwinInTheBatch() {
        Operations.bind(ROUTER, "save", CadRouterOpValidate.class.getName());
        DynamicObject group = save("bd_materialgroup", "number", "G1");
        // Seven routers and three failures. One of the twin main routes R1 and R2 fails, R4 fails
        // as type B without a material group, and the sixth fails with an empty number, hence an
        // empty name, and no unit, giving three messages. R3 is not main, so it is no twin, and
        // the bare R7 succeeds.
        OperationResult result = run("save", ROUTER, route("R1", "A", true, "material", m1), route("R2", "A", true, "material", m1),
                route("R3", "A", false, "material", m1), route("R4", "B", true), route("R5", "B", true, "materialgroup", group),
                route("", "C", false, "unit", null), row(ROUTER, "number", "R7"));

        assertEquals(List.of("当前版本已存在相同物料、辅助属性和同步时间的主工艺路线。", "请填写“物料控制组”",
                "请填写“工艺路线编码”。", "请填写“工艺路线名称”。", "请填写“默认计量单位”。"), messages(result));
        assertEquals(4, result.getSuccessPkIds().size());
    }

    @Test
    void routesOfOtherOrgsAreNoTwinsWhateverTheirIds() {
        Operations.bind(ROUTER, "save", CadRouterOpValidate.class.getName());
        // Both routes share the material and the main flag but differ in createorg and manuorg.
        // The id pairs 12/3 and 1/23 both read 123 when written side by side, and still no twin
        // may be reported.
        OperationResult result = run("save", ROUTER,
                route("R1", "A", true, "material", m1, "createorg", save("bos_org", "id", 12L), "manuorg", save("bos_org", "id", 3L)),
                route("R2", "A", true, "material", m1, "createorg", save("bos_org", "id", 1L), "manuorg", save("bos_org", "id", 23L)));

        assertEquals(List.of(), messages(result));
    }

    @Test
    void routerSubmitNeedsNameAndPriceAuxProperty() {
        Operations.bind(ROUTER, "submit", CadRouterSubmitValidate.class.getName());
        // aux uses auxiliary properties and has one that affects price. R3 gives no auxproperty
        // and fails, R4 supplies one and passes like R1, and R2 fails on its empty name.
        DynamicObject aux = row("bd_material", "number", "MA", "isuseauxpty", true);
        aux.getDynamicObjectCollection("auxptyentry").addNew().set("isaffectprice", true);
        OperationResult result = run("submit", ROUTER, route("R1", "A", true, "material", m1),
                route("R2", "A", true, "material", m1, "name", ""), route("R3", "A", true, "material", aux),
                route("R4", "A", true, "material", aux, "auxproperty", row("bd_flexauxprop", "id", 5L)));

        assertEquals(List.of("工艺路线名称不能为空。", "物料编号“MA”启用了辅助属性，影响价格的辅助属性必录。"), messages(result));
        assertEquals(2, result.getSuccessPkIds().size());
    }

    @Test
    void bomSubmitRulesOfQuantitiesVersionsAuxAndCoProducts() {
        Operations.bind(BOM, "submit", CadBomSubmitValidate.class.getName());
        DynamicObject fixed = bom("B1", m1, c1);
        fixed.getDynamicObjectCollection("entry").get(0).set("entryqtytype", "B");
        fixed.getDynamicObjectCollection("entry").get(0).set("entryqtydenominator", new BigDecimal("2"));
        DynamicObject stepped = bom("B2", m1, c1);
        stepped.getDynamicObjectCollection("entry").get(0).set("entryqtytype", "C");
        entry(stepped.getDynamicObjectCollection("entry").get(0), "setupentry");
        DynamicObject setup = bom("B3", m1, c1);
        // setup keeps the default quantity type and adds an installation row of 5, which is more
        // than the component's total quantity.
        entry(setup.getDynamicObjectCollection("entry").get(0), "setupentry", "setupentryqty", new BigDecimal("5"));
        DynamicObject auxMat = row("bd_material", "number", "MA", "isuseauxpty", true);
        entry(auxMat, "auxptyentry", "isaffectprice", true);
        DynamicObject copro = bom("B6", m1, c1, "iscoproduct", true);
        // The invalid date falls before the valid date, and the message prints both with a time
        // part.
        entry(copro, "copentry", "copentryvaliddate", java.sql.Date.valueOf("2024-01-02"),
                "copentryinvaliddate", java.sql.Date.valueOf("2024-01-01"));
        entry(copro, "copentry", "copentrymaterial", c1);
        entry(copro, "copentry", "copentrytype", "1", "copentrymaterial", m1);
        entry(copro, "copentry", "copentrytype", "1", "copentrymaterial", c1, "copentryunit", pcs);
        // B8 has two C1 components. The first has a zero denominator and fails, and the second is
        // of fixed type with a null scrap rate and adds no message.
        DynamicObject zero = bom("B8", m1, c1, c1);
        zero.getDynamicObjectCollection("entry").get(0).set("entryqtydenominator", BigDecimal.ZERO);
        set(zero.getDynamicObjectCollection("entry").get(1), "entryqtytype", "B", "entryscraprate", null);
        // Each object gives exactly one message, in this order, except copro, which gives one per
        // co-product row: reversed dates, missing type, the product repeated, and a unit C1 does
        // not have.
        OperationResult result = run("submit", BOM, fixed, stepped, setup,
                bom("B4", m1, c1, "version", row("cad_bomversion", "name", "V1", "material", c1)),
                bom("B5", auxMat, c1), copro,
                bom("B7", save("bd_material", "number", "MV", "isenablematerialversion", true), c1), zero);

        assertEquals(List.of("组件分录第1行，用量类型为固定时，用量：分母固定为1，变动损耗率固定为0。",
                "组件分录第1行，用量类型为阶梯时，安装位置分录不能录入。", "组件分录第1行,安装位置数量之和大于总数量。",
                "产品编号“M1”不存在版本号“V1”。", "产品编号“MA”启用了辅助属性，影响价格的辅助属性必录。",
                "联副产品分录第1行，失效日期“2024-01-01 00-00-00”小于生效日期“2024-01-02 00-00-00”。",
                "联副产品分录第2行，请填写“产品类型”。", "联副产品分录第3行，物料编号“M1”与“产品编号”重复。",
                "联副产品分录第4行，物料编号“C1”不存在计量单位“Pcs”。", "请填写“版本号”。", "组件分录第1行，用量：分母不能为0。"),
                messages(result));
    }

    @Test
    void bomSaveRulesOfTypeVersionAndConfigCodes() {
        Operations.bind(BOM, "save", CadBomOpValidate.class.getName());
        DynamicObject code = save("bd_configuredcode", "number", "CC1");
        DynamicObject coded = bom("B1", m1, c1);
        coded.getDynamicObjectCollection("entry").get(0).set("entryconfiguredcode", code);
        // T2 requires a version and has purpose B. Under it, the config code on the non-configured
        // C1 is not reported, unlike B1 under the purpose A type.
        DynamicObject versioned = save("cad_bomtype", "number", "T2", "isversion", true, "purpose", "B");
        DynamicObject forPurposeB = bom("B3", m1, c1, "type", versioned);
        forPurposeB.set("version", save("cad_bomversion", "name", "V1"));
        forPurposeB.getDynamicObjectCollection("entry").get(0).set("entryconfiguredcode", code);
        OperationResult result = run("save", BOM, coded, bom("B2", m1, c1, "type", null),
                bom("B4", m1, c1, "type", versioned), forPurposeB);

        assertEquals(List.of("组件分录第1行，组件编号“C1”对应物料为非配置件，请勿填写“配置号”。", "请填写“BOM类型”。",
                "请填写“版本号”。"), messages(result));
        // Only forPurposeB passes. B2 lacks a type and B4 lacks the version that its type
        // requires.
        assertEquals(List.of(forPurposeB.getPkValue()), result.getSuccessPkIds());
    }
}
