/*
 * Drives the configuration code rule form through one scenario. A new segment copies the header
 * separator, and choosing an attribute sets a default format value and use mode. Each setvalue
 * edit rebuilds the example text. Save is refused until a segment of attribute type E exists with
 * a numeric set value and a step length above 0. A successful save moves status from A to C in
 * both the model and the store, and modify returns it to A. The format picker child form writes
 * its answer back into the row named by currentRow.
 */
package kd.bd.sbd.formplugin.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.host.Forms;
import kd.host.TestData;

class ConfigCodeRulePluginTest {

    private DynamicObject constant;
    private DynamicObject serial;
    private DynamicObject date;

    @BeforeEach
    void setUp() {
        TestData.reset();
        // The attribute types matter below: the type-E attribute is what finally lets save pass,
        // and the type-B attribute is the one that takes a date pattern from the format picker.
        constant = TestData.save("bd_configcodeattr", "name", "Constant", "attrtype", "D");
        serial = TestData.save("bd_configcodeattr", "name", "Serial", "attrtype", "E");
        date = TestData.save("bd_configcodeattr", "name", "Date", "attrtype", "B");
    }

    /**
     * Builds the map that a closing child form returns, from alternating key and value arguments.
     * An odd-length array throws ArrayIndexOutOfBoundsException on the last key, a non-String key
     * throws ClassCastException, and a repeated key keeps the later value.
     */
    private static Map<String, Object> answer(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    @Test
    void segmentChecksStatusExampleAndFormatPickers() {
        FormView view = Forms.form("bd_configcoderule").plugins(ConfigCodeRulePlugin.class)
                .header("number", "status", "separator", "example")
                .entry("entryentity", "codeattr:bd_configcodeattr", "format", "formatvalue", "setvalue", "steplength:int",
                        "entryseparator", "usemode", "entrylength:int")
                .initValue("number", "R1").initValue("status", "A").initValue("separator", "-").open();
        // The new row takes the header separator "-" as its own entryseparator.
        Forms.operate(view, "newentry", "entryentity");
        assertEquals("-", view.getModel().getValue("entryseparator", 0));
        Forms.edit(view, "codeattr", constant, 0);
        assertEquals("B", view.getModel().getValue("formatvalue", 0));
        assertEquals("A", view.getModel().getValue("usemode", 0));
        // The example joins each segment's set value with its separator, so "ab" plus "-" gives
        // "ab-".
        Forms.edit(view, "setvalue", "ab", 0);
        assertEquals("ab-", view.getModel().getValue("example"));
        // With only the constant segment, save fails, and message 0 reports the missing serial
        // segment.
        assertFalse(Forms.operate(view, "save").isSuccess());
        assertEquals("编码规则中必须包含属性为“流水号”类型的编码段。", view.getMessages().get(0));

        Forms.operate(view, "newentry", "entryentity");
        Forms.edit(view, "codeattr", serial, 1);
        // Row 1's separator is blanked so the example becomes "ab-" followed by "001", with
        // nothing trailing.
        Forms.edit(view, "entryseparator", "", 1);
        // A value containing a non-digit, such as "0x1", is reported as message 1.
        Forms.edit(view, "setvalue", "0x1", 1);
        assertEquals("流水号的设置值只能为数字。", view.getMessages().get(1));
        Forms.edit(view, "setvalue", "001", 1);
        assertEquals("ab-001", view.getModel().getValue("example"));
        // Step length is still unset, so the second save fails, and its reason becomes message 2.
        assertFalse(Forms.operate(view, "save").isSuccess());
        assertEquals("流水号的步长必须大于0。", view.getMessages().get(2));
        Forms.edit(view, "steplength", 1, 1);
        // With step length 1 the third save passes, and status C is written both to the view and
        // to the stored record.
        assertTrue(Forms.operate(view, "save").isSuccess());
        assertEquals("C", view.getModel().getValue("status"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(),
                "bd_configcoderule").getString("status"));
        Forms.operate(view, "modify");
        assertEquals("A", view.getModel().getValue("status"));

        // Format pickers: upper case for a text segment, a date pattern for a date segment.
        Forms.cellClick(view, "entryentity", 0, "format");
        assertEquals("bd_configcoderule_format", Forms.lastShown(view).getFormId());
        Forms.closeChild(view, answer("currentRow", 0, "value", "A", "format", "Upper"));
        assertEquals("AB", view.getModel().getValue("setvalue", 0));
        assertEquals("AB-001", view.getModel().getValue("example"));
        Forms.operate(view, "newentry", "entryentity");
        Forms.edit(view, "codeattr", date, 2);
        Forms.cellClick(view, "entryentity", 2, "format");
        // The picker receives the clicked row index as the custom parameter currentRow, and the
        // answer's currentRow tells the plugin which row to write.
        assertEquals(2, (int) Forms.lastShown(view).getCustomParam("currentRow"));
        Forms.closeChild(view, answer("currentRow", 2, "format", "yyMM"));
        // The pattern "yyMM" has four characters, so entrylength becomes 4, and formatvalue stores
        // the pattern itself.
        assertEquals(4, view.getModel().getValue("entrylength", 2));
        assertEquals("yyMM", view.getModel().getValue("formatvalue", 2));
    }
}
