/*
 * Tests base-data validators for material import, aux properties, base conditions, business types,
 * preset deletes, lot code rules, match-out rules and material business info. Most tests bind one
 * validator to an entity operation, run a batch that mixes passing and failing rows, and then
 * check the exact joined message text and the successful primary keys. The import test instead
 * goes through Operations.runImport and reads the per-row failures from the ImportLogger. The
 * stored records are reloaded where the test also needs to see what an operation actually changed.
 */
package kd.bd.sbd.validator;

import static kd.host.TestData.entry;
import static kd.host.TestData.row;
import static kd.host.TestData.run;
import static kd.host.TestData.save;
import static kd.host.TestData.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.host.Operations;

class SbdValidatorTest {

    // J110
    @Test
    void materialDataValidatorRefusesImportedRowsOfUnusableMaterials() {
        // MD-M1 is audited (status C) and enabled. MD-M2 is in status A and disabled, so it fails
        // both checks.
        save("bd_material", "number", "MD-M1", "status", "C", "enable", "1");
        save("bd_material", "number", "MD-M2", "status", "A", "enable", "0");
        Operations.bind("bd_materialpurchaseinfo", "save", MaterialDataValidator.class.getName());
        // Each JSON row imports masterid by number. MD-M9 was never saved.
        List<JSONObject> rows = Stream.of("MD-M1", "MD-M9", "MD-M2").map(n -> JSONObject.parseObject(
                "{\"masterid\":{\"importprop\":\"number\",\"number\":\"" + n + "\"}}")).collect(Collectors.toList());
        ImportLogger log = Operations.runImport("bd_materialpurchaseinfo", BatchImportPlugin.class.getName(), rows, null,
                Map.of("masterid", "bd_material"));
        // Failed rows are numbered from 1, so row 2 is the missing MD-M9 and row 3 is MD-M2, which
        // gets two messages.
        assertEquals(Set.of(2, 3), log.getFailedRows());
        assertEquals(List.of("导入的物料数据不存在，导入失败。"), log.getLogs().get(2));
        assertEquals(List.of("物料的数据状态必须是已审核才能导入。", "物料的使用状态必须是可用才能导入。"), log.getLogs().get(3));
    }

    // J117
    @Test
    void auxPropertyNumberAndNameMustBeUnique() {
        Operations.bind("bd_auxproperty", "save", AuxPropUniqueValidator.class.getName());
        DynamicObject stored = save("bd_auxproperty", "number", "UQ-1", "name", "UQ-Color");
        // The first new row repeats the stored number, and the second repeats the stored name.
        // Re-saving the stored record itself passes, so a record is not compared with itself.
        OperationResult result = run("save", "bd_auxproperty", row("bd_auxproperty", "number", "UQ-1", "name", "UQ-Size"),
                row("bd_auxproperty", "number", "UQ-2", "name", "UQ-Color"), stored);
        assertEquals("“编码”重复，请重新输入。\n“名称”重复，请重新输入。", text(result));
        assertEquals(List.of(stored.getPkValue()), result.getSuccessPkIds());
    }

    // J118
    @Test
    void referencedAuxPropertyCannotBeUnaudited() {
        Operations.bind("bd_auxproperty", "unaudit", AuxPropUnAuditValidator.class.getName());
        DynamicObject used = save("bd_auxproperty", "number", "UA-1", "status", "C");
        DynamicObject free = save("bd_auxproperty", "number", "UA-2", "status", "C");
        save("im_testbill", "billno", "UA-B1", "auxpty", used);
        // The display names of the referencing entity and field are set so that the expected
        // message can name the bill and the field.
        EntityMetadataCache.getDataEntityType("im_testbill").setDisplayName(new LocaleString("测试单"));
        ((DynamicProperty) EntityMetadataCache.getDataEntityType("im_testbill").getProperty("auxpty"))
                .setDisplayName(new LocaleString("辅助属性"));

        OperationResult result = run("unaudit", "bd_auxproperty", used, free);
        assertEquals("“测试单”的字段“辅助属性”引用了此数据，不能反审核。", text(result));
        // The unreferenced record is unaudited back to status A, while the referenced one stays at
        // C.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(free.getPkValue(), "bd_auxproperty").getString("status"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(used.getPkValue(), "bd_auxproperty").getString("status"));
    }

    // J119
    @Test
    void rateBasisNeedsRatesSummingToHundred() {
        Operations.bind("bd_basecondition", "save", BaseConditionRateValidator.class.getName());
        DynamicObject good = row("bd_basecondition", "basis", "A");
        entry(good, "entry", "rate", new BigDecimal("30"));
        // 30 plus 70.00 passes, so the sum is compared by value and not by scale. The rows of the
        // bad condition add up to 90.
        entry(good, "entry", "rate", new BigDecimal("70.00"));
        DynamicObject bad = row("bd_basecondition", "basis", "A");
        entry(bad, "entry", "rate", new BigDecimal("30"));
        entry(bad, "entry", "rate", new BigDecimal("60"));
        // Basis B has no rate rows and still passes, so the hundred-percent rule is tied to basis
        // A.
        DynamicObject other = row("bd_basecondition", "basis", "B");
        OperationResult result = run("save", "bd_basecondition", good, bad, other);
        assertEquals("“收款比例（%）”或“付款比例（%）”之和必须等于100%，请修改。", text(result));
        assertEquals(List.of(good.getPkValue(), other.getPkValue()), result.getSuccessPkIds());
    }

    // J120
    @Test
    void bizTypeRefusesDuplicateBillsAndNeedsOneDefaultLineType() {
        Operations.bind("bd_biztype", "save", BizTypeSaveValidator.class.getName());
        DynamicObject f1 = save("bos_entityobject", "number", "BT-F1");
        DynamicObject f2 = save("bos_entityobject", "number", "BT-F2");
        DynamicObject dup = row("bd_biztype", "number", "BT-1");
        // Form BT-F1 appears on rows 1 and 3, which the message reports as [1, 3]. BT-1 has no
        // line type rows, and yet only the duplicate message is expected for it.
        for (DynamicObject f : new DynamicObject[] {f1, f2, f1}) {
            entry(dup, "billentity", "billform", f);
        }
        DynamicObject twoDefaults = row("bd_biztype", "number", "BT-2");
        entry(twoDefaults, "linetypeentry", "isdefault", true);
        entry(twoDefaults, "linetypeentry", "isdefault", true);
        // The preset type repeats BT-F2 and has exactly one default line, and it saves without any
        // message.
        DynamicObject preset = row("bd_biztype", "number", "BT-3", "ispreset", true);
        entry(preset, "billentity", "billform", f2);
        entry(preset, "billentity", "billform", f2);
        entry(preset, "linetypeentry", "isdefault", true);
        OperationResult result = run("save", "bd_biztype", dup, twoDefaults, preset);
        assertEquals("关联单据列表：第 [1, 3] 行单据重复。\n关联行类型中必须有且只能有一个默认的分录。", text(result));
        assertEquals(List.of(preset.getPkValue()), result.getSuccessPkIds());
    }

    // J121
    @Test
    void presetOrReferencedBizTypesCannotBeDeleted() {
        Operations.bind("bd_biztype", "delete", BizTypeDeleteValidator.class.getName());
        DynamicObject preset = save("bd_biztype", "number", "BD-1", "ispreset", true);
        DynamicObject used = save("bd_biztype", "number", "BD-2");
        DynamicObject free = save("bd_biztype", "number", "BD-3");
        // The parameter JSON refers to the used business type through biztypenumber_id, and that
        // is the reference which blocks its delete.
        DB.execute(DBRoute.of("sys"), "insert into t_bas_billtypeparameter (fformid, fbilltypeid, fdata) values (?, ?, ?)",
                new Object[] {"im_testbill", 777001L, "{\"entryentity\":[{\"biztypenumber_id\":" + used.getPkValue() + "}]}"});
        OperationResult result = run("delete", "bd_biztype", preset, used, free);
        assertEquals("系统预置数据不允许删除。\n存在引用不允许删除，单据类型引用了此基础资料。", text(result));
        assertNull(BusinessDataServiceHelper.loadSingle(free.getPkValue(), "bd_biztype"));
        assertEquals("BD-2", BusinessDataServiceHelper.loadSingle(used.getPkValue(), "bd_biztype").getString("number"));
    }

    // J122
    @Test
    void presetInventoryStatusTypeAndTransceiverTypeCannotBeDeleted() {
        // Each case gives the entity, its delete validator and the flag field that marks preset
        // data. Inventory status uses issys, and the other two use ispreset.
        String[][] cases = {{"bd_invstatus", InvStatusDeleteValidator.class.getName(), "issys"},
            {"bd_invtype", InvTypeDeleteValidator.class.getName(), "ispreset"},
            {"bd_transceivertype", TransceiverTypeValidator.class.getName(), "ispreset"}};
        for (String[] c : cases) {
            Operations.bind(c[0], "delete", c[1]);
            // The same numbers PR-1 and PR-2 are reused for each entity, because each case saves
            // to a different entity.
            DynamicObject preset = save(c[0], "number", "PR-1", c[2], true);
            DynamicObject own = save(c[0], "number", "PR-2");
            OperationResult result = run("delete", c[0], preset, own);
            assertEquals("系统预置数据不允许删除。", text(result), c[0]);
            assertEquals(List.of(own.getPkValue()), result.getSuccessPkIds());
            assertNull(BusinessDataServiceHelper.loadSingle(own.getPkValue(), c[0]));
        }
    }

    // J124
    @Test
    void lotCodeRuleChecksSeparatorSegmentsAndSerialNumber() {
        Operations.bind("bd_lotcoderule", "save", LotCodeRuleValidator.class.getName());
        DynamicObject serial = save("bd_lotcodeitem", "number", "LC-E", "type", "E");
        DynamicObject constant = save("bd_lotcodeitem", "number", "LC-D", "type", "D");
        DynamicObject date = save("bd_lotcodeitem", "number", "LC-B", "type", "B");
        DynamicObject bad = row("bd_lotcoderule", "number", "LC-1", "splitsign", "-", "useinlot", true);
        // The serial item's setting value 12a is not a positive integer, and the constant item on
        // row 2 has only a blank setting value.
        entry(bad, "entryentity", "seq", 1, "lotprop", serial, "settingvalue", "12a", "length", 4, "step", 1);
        entry(bad, "entryentity", "seq", 2, "lotprop", constant, "settingvalue", " ");
        DynamicObject comma = row("bd_lotcoderule", "number", "LC-2", "splitsign", ",", "useinlot", true);
        // With useinserial on, a rule that has only a date item fails for lack of a single
        // serial-number item. The good rule below adds one.
        DynamicObject noSerial = row("bd_lotcoderule", "number", "LC-3", "splitsign", "-", "useinserial", true);
        entry(noSerial, "entryentity", "seq", 1, "lotprop", date, "format", "yyyyMMdd");
        DynamicObject noProp = row("bd_lotcoderule", "number", "LC-4", "splitsign", "-", "useinlot", true);
        // An entry row with no lot property gives the message that the code-setting entry is
        // required.
        entry(noProp, "entryentity", "seq", 1);
        DynamicObject good = row("bd_lotcoderule", "number", "LC-5", "splitsign", "-", "useinserial", true);
        entry(good, "entryentity", "seq", 1, "lotprop", date, "format", "yyyyMMdd");
        entry(good, "entryentity", "seq", 2, "lotprop", serial, "settingvalue", "1", "length", 4, "step", 1);

        OperationResult result = run("save", "bd_lotcoderule", bad, comma, noSerial, noProp, good);
        assertEquals("第1行分录，流水号的设置值必须为正整数。\n第2行分录，常量元素必须录入设置值。\n"
                + "段间分割符不允许使用“,”，请修改后重试。\n勾选适用序列号时编码规则必须设置唯一的流水号。\n分录实体“编码设置”必录。",
                text(result));
        assertEquals(List.of(good.getPkValue()), result.getSuccessPkIds());
    }

    // J125
    @Test
    void matchOutRuleChecksCustomOrderAndOverallMatch() {
        Operations.bind("im_matchoutrule", "save", MatchoutRuleSaveValidator.class.getName());
        DynamicObject bad = row("im_matchoutrule", "number", "MO-1");
        // Row 1 is custom with no custom order and also combines blank-first output with overall
        // match. Row 2 sets overall match, which only row 1 may do.
        entry(bad, "entryentity", "seq", 1, "type", "custom", "overallmatch", true, "valueouttype", "B");
        entry(bad, "entryentity", "seq", 2, "type", "asc", "overallmatch", true);
        DynamicObject good = row("im_matchoutrule", "number", "MO-2");
        entry(good, "entryentity", "seq", 1, "type", "custom", "customorder", "A,B", "overallmatch", true);
        OperationResult result = run("save", "im_matchoutrule", bad, good);
        assertEquals("排序规则第1行的排序方式设置为自定义时，自定义排序字段内容不能为空。\n"
                + "排序规则第1行设置为空值优先出库时，不允许设置为整体匹配。\n排序规则只有第1行允许设置为整体匹配。", text(result));
        assertEquals(List.of(good.getPkValue()), result.getSuccessPkIds());
    }

    // J126, J127
    @Test
    void materialBusinessInfoRulesOnSaveAndSubmit() {
        DynamicObject unit1 = save("bd_measureunits", "number", "MB-U1");
        DynamicObject unit2 = save("bd_measureunits", "number", "MB-U2");
        DynamicObject unit3 = save("bd_measureunits", "number", "MB-U3");
        // Config property 1 may have business info, while config property 3 marks a feature part,
        // which is refused.
        DynamicObject material = save("bd_material", "number", "MB-M1", "baseunit", unit1, "configproperties", "1");
        DynamicObject feature = save("bd_material", "number", "MB-M2", "baseunit", unit1, "configproperties", "3");
        // Registers MB-U2 as an extra unit of MB-M1, so MB-U2 is accepted as a sales unit and
        // MB-U3 is not.
        save("bd_multimeasureunit", "materialid", material.getPkValue(), "measureunitid", unit2.getPkValue());

        Operations.bind("bd_materialsalinfo", "save", MaterialBizInfoSaveValidator.class.getName());
        OperationResult result = run("save", "bd_materialsalinfo", row("bd_materialsalinfo", "masterid", feature),
                row("bd_materialsalinfo", "masterid", material));
        assertEquals("配置属性为特征件，不允许生成业务信息。", text(result));
        assertEquals(1, result.getSuccessPkIds().size());

        Operations.bind("bd_materialsalinfo", "submit", MaterialBizInfoSubmitValidator.class.getName());
        Operations.bind("bd_materialpurchaseinfo", "submit", MaterialBizInfoSubmitValidator.class.getName());
        // The MB-U2 row is the one success. The MB-U3 row fails on its unit, and the base-unit row
        // fails because delivery inspection is on while the material is not inspectable.
        result = run("submit", "bd_materialsalinfo", row("bd_materialsalinfo", "masterid", material, "salesunit", unit2),
                row("bd_materialsalinfo", "masterid", material, "salesunit", unit3),
                row("bd_materialsalinfo", "masterid", material, "salesunit", unit1, "isdeliverinspect", true));
        assertEquals("销售单位不在可用的计量单位范围内，请重新选择。\n开启“发货检验”或“退货检验”时，请先开启物料的“可质检”开关。",
                text(result));
        assertEquals(1, result.getSuccessPkIds().size());
        // The same submit validator on the purchase info entity reports the purchase unit in its
        // own message, and nothing succeeds.
        result = run("submit", "bd_materialpurchaseinfo", row("bd_materialpurchaseinfo", "masterid", material, "purchaseunit", unit3));
        assertEquals("采购单位不在可用的计量单位范围内，请重新选择。", text(result));
        assertTrue(result.getSuccessPkIds().isEmpty());
    }
}
