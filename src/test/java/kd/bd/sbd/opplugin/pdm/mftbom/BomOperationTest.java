/*
 * Tests the manufacturing BOM save, audit and submit operations by binding the operation classes
 * to the pdm_mftbom entity and running them against rows built through TestData. Each test adds
 * its own types, rules and BOMs, runs one or more operations in a batch, and then reloads the
 * stored records with BusinessDataServiceHelper to check what was kept. The expected message text
 * is compared exactly, so the order in which rejected BOMs and their messages appear is part of
 * what each test pins. Successful primary keys are checked as well, which shows that a rejected
 * BOM does not stop the valid BOMs in the same batch from being stored.
 */
package kd.bd.sbd.opplugin.pdm.mftbom;

import static kd.host.TestData.entry;
import static kd.host.TestData.row;
import static kd.host.TestData.run;
import static kd.host.TestData.save;
import static kd.host.TestData.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.host.Operations;

class BomOperationTest {
    /**
     * JUnit creates a new test instance for each test method by default, so every test gets its
     * own org and materials. The org name Org1 appears in the expected messages.
     */
    private final DynamicObject org = save("bos_org", "number", "BOM-O1", "name", "Org1");
    private final DynamicObject product = save("bd_material", "number", "BOM-M1");
    private final DynamicObject component = save("bd_material", "number", "BOM-M2");
    private final DynamicObject fmm = save("bos_devportal_bizapp", "number", "fmm", "orgfunc", "15");

    /**
     * Builds an unsaved BOM for the shared product with one component row. The component differs
     * from the product, so the default row does not trigger the rule against a BOM using its own
     * product as a component.
     */
    private DynamicObject bom(String number, DynamicObject type) {
        DynamicObject bom = row("pdm_mftbom", "number", number, "createorg", org, "material", product, "type", type);
        bom.getDynamicObjectCollection("entry").addNew().set("entrymaterial", component);
        return bom;
    }

    /**
     * Reloads the stored BOM and renders each co-product row as type/seq. This lets one assertion
     * check both which rows survived and how their seq values were renumbered.
     */
    private static List<String> coProducts(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, "pdm_mftbom").getDynamicObjectCollection("copentry").stream()
                .map(r -> r.getString("copentrytype") + "/" + r.getInt("seq")).collect(Collectors.toList());
    }

    // J103
    @Test
    void saveAndAuditDropMainProductRowsOfPercentBoms() {
        Operations.bind("pdm_mftbom", "save", BOMSaveOp.class.getName());
        Operations.bind("pdm_mftbom", "audit", BOMAuditOp.class.getName());
        DynamicObject percent = save("mpdm_bomtype", "number", "BOM-TP", "ispercent", true);
        DynamicObject plain = save("mpdm_bomtype", "number", "BOM-TN", "ispercent", false);
        // Both BOMs receive identical co-product rows, so only the percent flag of their type
        // separates the two expected outcomes.
        DynamicObject[] boms = {bom("BOM-P", percent), bom("BOM-N", plain)};
        for (DynamicObject bom : boms) {
            // Output percent starts at zero so the later assertion can show that save stores 100
            // for the non-percent BOM.
            bom.set("headoutputpercent", BigDecimal.ZERO);
            for (String t : new String[] {"10730", "10740", "10720"}) {
                bom.getDynamicObjectCollection("copentry").addNew().set("copentrytype", t);
            }
        }
        OperationResult result = run("save", "pdm_mftbom", boms);
        assertTrue(result.isSuccess(), text(result));
        // Of the three rows on the percent BOM, the one typed 10740 is dropped and the remaining
        // two are renumbered 1 and 2.
        assertEquals(List.of("10730/1", "10720/2"), coProducts(boms[0].getPkValue()));
        assertEquals(3, coProducts(boms[1].getPkValue()).size());
        assertEquals(100, BusinessDataServiceHelper.loadSingle(boms[1].getPkValue(), "pdm_mftbom").getInt("headoutputpercent"));

        DynamicObject audited = BusinessDataServiceHelper.loadSingle(boms[1].getPkValue(), "pdm_mftbom");
        // The stored non-percent BOM is switched to the percent type before audit, so audit must
        // drop the same row that save drops for percent BOMs.
        audited.set("type", percent);
        assertTrue(run("audit", "pdm_mftbom", audited).isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(boms[1].getPkValue(), "pdm_mftbom");
        // A successful audit is expected to leave status C.
        assertEquals("C", stored.getString("status"));
        assertEquals(List.of("10730/1", "10720/2"), coProducts(stored.getPkValue()));
    }

    // J103: submit adds the version and submit validators
    @Test
    void submitRefusesBomsTheSubmitRulesReject() {
        Operations.bind("pdm_mftbom", "submit", BOMSubmitOp.class.getName());
        // The type has versioning turned off, which keeps the version-number requirement from
        // adding messages to the three rejections being tested.
        DynamicObject type = save("mpdm_bomtype", "number", "BOM-TS", "isversion", false);
        DynamicObject noEntry = bom("BOM-S1", type);
        noEntry.getDynamicObjectCollection("entry").clear();
        DynamicObject selfComponent = bom("BOM-S2", type);
        // Reuses the BOM's own product as its component, which the submit rules reject.
        selfComponent.getDynamicObjectCollection("entry").get(0).set("entrymaterial", product);
        DynamicObject fixedQty = bom("BOM-S3", type);
        // Quantity type B with a denominator of 2 breaks the fixed-quantity rule. The expected
        // message says that rule requires a denominator of 1 and a loss rate of 0.
        fixedQty.getDynamicObjectCollection("entry").get(0).set("entryqtytype", "B");
        fixedQty.getDynamicObjectCollection("entry").get(0).set("entryqtydenominator", new BigDecimal("2"));
        DynamicObject good = bom("BOM-S4", type);

        // The three bad BOMs come before the good one, and the expected text lists one message for
        // each in the same order.
        OperationResult result = run("submit", "pdm_mftbom", noEntry, selfComponent, fixedQty, good);
        assertFalse(result.isSuccess());
        assertEquals("组件分录不能为空。\n组件分录第1行，物料编码“BOM-M1”与“产品编码”重复。\n"
                + "组件分录第1行，用量类型为固定时，用量：分母固定为1，变动损耗率固定为0。", text(result));
        assertEquals(List.of(good.getPkValue()), result.getSuccessPkIds());
        // Only the BOM that passed submit is stored, with status B.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(good.getPkValue(), "pdm_mftbom").getString("status"));
    }

    // J104
    @Test
    void saveValidatorRefusesDuplicateBomsAndMissingFields() {
        // Binding the validator together with the save op means the duplicate and required-field
        // checks run during save.
        Operations.bind("pdm_mftbom", "save", BOMSaveOp.class.getName(), BOMSaveValidator.class.getName());
        DynamicObject type = save("mpdm_bomtype", "number", "BOM-TD");
        // BOM-A is stored first so that BOM-B, which has the same product and type, duplicates it.
        assertTrue(run("save", "pdm_mftbom", bom("BOM-A", type)).isSuccess());

        DynamicObject noOrg = bom("BOM-C", type);
        noOrg.set("createorg", null);
        // Changing only the product is enough for this BOM to pass the duplicate check, so it is
        // the single success.
        DynamicObject other = bom("BOM-D", type);
        other.set("material", component);
        OperationResult result = run("save", "pdm_mftbom", bom("BOM-B", type), noOrg, other);
        // The duplicate message names the stored BOM as BOM-A(Org1), and its text carries the 失败：
        // prefix. The missing-org message follows it.
        assertEquals("失败：在使用组织“Org1”下存在“产品编码”、“BOM类型”、“版本号”、“WBS”、“替代号”、“辅助属性”相同的BOM数据“BOM-A(Org1)”，请至少修改一项。\n"
                + "请填写“创建组织”。", text(result));
        assertEquals(List.of(other.getPkValue()), result.getSuccessPkIds());
    }

    // J105
    @Test
    void submitFillsTheVersionFromTheTypesRule() {
        Operations.bind("pdm_mftbom", "submit", BOMSubmitOp.class.getName());
        // The rule is built unsaved first so that its entry row can be added before the whole rule
        // is stored in one save.
        DynamicObject rule = row("bd_bomversionrule_new", "number", "R1", "status", "C", "enable", "1");
        DynamicObject ruleEntry = entry(rule, "entryentity", "version", "V1", "seq", 1);
        save(rule);
        // Mirrors the rule entry into bd_bomversionruleentry_f7 under the same id, with version V1
        // and entryseq 1.
        save("bd_bomversionruleentry_f7", "id", ruleEntry.getPkValue(), "version", "V1", "entryseq", 1);
        DynamicObject type = save("mpdm_bomtype", "number", "BOM-TV", "isversion", true, "versionrule", rule);
        DynamicObject bom = bom("BOM-V", type);

        OperationResult result = run("submit", "pdm_mftbom", bom);
        assertTrue(result.isSuccess(), text(result));
        DynamicObject version = BusinessDataServiceHelper.loadSingle(bom.getPkValue(), "pdm_mftbom").getDynamicObject("version");
        assertEquals("V1", version.getString("name"));
        // The version number joins the material number, the rule number, the literal bom and the
        // version name, for example BOM-M1 + R1 + V1 gives BOM-M1-R1-bom-V1.
        assertEquals("BOM-M1-R1-bom-V1", version.getString("number"));
        // The component row also receives a version built the same way from the component
        // material, BOM-M2-R1-bom-V1.
        assertEquals("BOM-M2-R1-bom-V1", BusinessDataServiceHelper.loadSingle(bom.getPkValue(), "pdm_mftbom")
                .getDynamicObjectCollection("entry").get(0).getDynamicObject("entryversion").getString("number"));

        // This type has versioning on but no rule. Submit is expected to report the missing
        // default rule and then the empty version number, and to store nothing.
        DynamicObject noRule = bom("BOM-W", save("mpdm_bomtype", "number", "BOM-TW", "isversion", true));
        result = run("submit", "pdm_mftbom", noRule);
        assertEquals("默认版本规则未找到，不允许创建BOM版本。\n请填写“版本号”。", text(result));
        assertNull(BusinessDataServiceHelper.loadSingle(noRule.getPkValue(), "pdm_mftbom"));
    }
}
