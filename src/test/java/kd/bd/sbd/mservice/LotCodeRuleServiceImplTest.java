/*
 * Tests the lot code rule service on a rule with two segments: billno in upper case, then "-" and
 * a three-digit serial that starts at 1 with step 1. The bill has two entry rows. getLotCode
 * returns one code per row, keyed from 1, and getSnCodeNum continues the serial where getLotCode
 * stopped. buildExampleData shows the item name for a text segment. Each test starts from a reset
 * store, so the serial restarts at 001.
 */
package kd.bd.sbd.mservice;

import static kd.host.TestData.entry;
import static kd.host.TestData.row;
import static kd.host.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.sbd.mservice.api.LotCodeRuleService;
import kd.bd.sbd.servicehelper.ServiceFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.host.TestData;

class LotCodeRuleServiceImplTest {
    /**
     * The service is looked up by name and cast to its interface.
     */
    private final LotCodeRuleService service = (LotCodeRuleService) ServiceFactory.getService("LotCodeRuleService");
    private DynamicObject rule;
    private DynamicObject bill;
    private DynamicObject text;

    /** Rule: the bill number (upper case), "-", a serial of three digits from 1; a bill of two rows. */
    @BeforeEach
    void data() {
        TestData.reset();
        // The text item reads billno from bills of im_x. Because isnullgenlot is false, a blank
        // value raises an error.
        text = row("bd_lotcodeitem", "name", "单据编号", "type", "A", "isnullgenlot", false);
        entry(text, "entryentity", "appbill", TestData.entity("im_x"), "billfieldid", "billno", "entryentityid", "");
        save(text);
        DynamicObject serial = save("bd_lotcodeitem", "name", "流水号", "type", "E");
        rule = row("bd_lotcoderule", "number", "R1", "useinlot", true, "enable", "1", "matnumonly", false);
        // formatvalue "A" turns "b01" into "B01". entrysplitsign comes before its own segment: the
        // serial's "-" sits between "B01" and "001", and the text segment has none.
        entry(rule, "entryentity", "lotprop", text, "attusingmode", "A", "formatvalue", "A", "entrysplitsign", "");
        // length 3 pads the setting value 1 to "001".
        entry(rule, "entryentity", "lotprop", serial, "settingvalue", "1", "length", 3, "step", 1, "entrysplitsign", "-");
        save(rule);
        DynamicObject material = save("bd_material", "number", "M1", "name", "物料");
        bill = row("im_x", "billno", "b01", "material", material);
        entry(bill, "entryentity", "material", material);
        entry(bill, "entryentity", "material", material);
    }

    @Test
    void lotCodesPerRowThenSerialsGoOnFromTheReservedCounter() {
        Map<Integer, String> lots = new LinkedHashMap<>();
        lots.put(1, "B01-001");
        lots.put(2, "B01-002");
        // Rows 1 and 2 get serials 001 and 002.
        assertEquals(lots, service.getLotCode(bill, Collections.singletonMap("entry", "entryentity")));
        Map<String, Object> snAndIds = new HashMap<>();
        // snNumber 2 asks for two codes from the rule named in ids. They continue at 003 and 004,
        // so the counter advanced by getLotCode is shared.
        snAndIds.put("snNumber", 2);
        snAndIds.put("ids", Collections.singletonList(rule.getPkValue()));
        assertEquals(Arrays.asList("B01-003", "B01-004"), service.getSnCodeNum(bill, snAndIds));
    }

    @Test
    void anEmptyTextValueStopsTheNumberingUnlessTheItemAllowsIt() {
        // A single space counts as an empty value and triggers the error.
        bill.set("billno", " ");
        Map<String, String> entry = Collections.singletonMap("entry", "entryentity");
        KDBizException e = assertThrows(KDBizException.class, () -> service.getLotCode(bill, entry));
        assertEquals("物料“物料”的供应链编码规则，没有获取到“单据编号”属性。", e.getMessage());
        text.set("isnullgenlot", true);
        save(text);
        // With isnullgenlot true, the text part is dropped and each code is the serial alone.
        assertEquals(Arrays.asList("001", "002"), new ArrayList<>(service.getLotCode(bill, entry).values()));
    }

    @Test
    void exampleShowsEachSegmentOfTheRule() {
        // The text segment is shown by its item name "单据编号", followed by the separator and the
        // first serial value.
        assertEquals("单据编号-001", service.buildExampleData(rule.getDynamicObjectCollection("entryentity")));
    }
}
