/*
 * Exercises the base condition form and its due-date detail dialog through the kd.host test
 * harness, judging both plugins only by what the model and view show. condition() builds the main
 * form with a basis combo and an entry grid, while detail() builds the dialog from a
 * FormShowParameter the main form has just shown, so the dialog receives whatever custom
 * parameters the main plugin put there. The second test carries one value set from the main grid
 * into the dialog, back into the row, and then into a freshly bound form. TestData.reset() runs
 * before each test, so stored rows do not carry over.
 */
package kd.bd.sbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.host.Forms;
import kd.host.TestData;

class BaseConditionPluginTest {

    private static Forms condition() {
        // The captions on the confirmtype combo matter: the dialog test expects the caption of
        // item D to be copied into confirmtypename.
        return Forms.form("bd_basecondition").plugins(BaseConditionEditPlugin.class).header("number", "basis:combo")
                .entry("entry", "rate:decimal", "amount:decimal", "confirmtype:combo:A=Order,D=Months later,E=Monthly",
                        "confirmtypename", "confirmtypedesc", "confirmtypedata");
    }

    private static Forms detail(FormShowParameter shown) {
        // with(shown) hands the dialog the parameter the main form opened it with, which is how a
        // stored detail reaches it; type A is only the starting value before any stored detail is
        // applied.
        return Forms.form("bd_conditionduedatedetail").plugins(BaseConditionODDetailPlugin.class).with(shown)
                .header("confirmtype:combo", "orderday:int", "changeday:int", "daysbetweencscon:int", "odmonth:int",
                        "odday:int", "monodmonth:int", "monsettlementday:int", "monodday:int")
                .initValue("confirmtype", "A");
    }

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    @Test
    void basisSwitchesColumnsAndSaveDropsZeroRates() {
        FormView view = condition().initValue("basis", "A").initValue("number", "BC1").open();
        assertTrue(view.isVisible("rate"));
        assertFalse(view.isVisible("amount"));
        // Two rows are added before the basis switch; the count of 1 afterwards shows that
        // changing basis leaves a single row, not the rows that were there.
        view.getModel().batchCreateNewEntryRow("entry", 2);
        Forms.edit(view, "basis", "B");
        assertEquals(1, view.getModel().getEntryRowCount("entry"));
        assertTrue(view.isVisible("amount"));
        assertFalse(view.isVisible("rate"));

        Forms.edit(view, "basis", "A");
        // The switch back leaves one row, so adding two gives rows 0 to 2: row 0 has rate 5, row 1
        // has no rate and row 2 has 0.00. Only row 0 survives the save, so both the empty rate and
        // the zero rate are dropped.
        view.getModel().batchCreateNewEntryRow("entry", 2);
        view.getModel().setValue("rate", new BigDecimal(5), 0);
        view.getModel().setValue("rate", new BigDecimal("0.00"), 2);
        assertTrue(Forms.operate(view, "save").isSuccess());
        assertEquals(1, view.getModel().getEntryRowCount("entry"));
        // compareTo is used because BigDecimal.equals also compares scale, so 5 and 5.00 would not
        // be equal.
        assertEquals(0, new BigDecimal(5).compareTo((BigDecimal) view.getModel().getValue("rate", 0)));
    }

    @Test
    void dueDateDetailRestoresEditsAndReturnsTypeDataAndDescription() {
        FormView view = condition().initValue("basis", "A").open();
        view.getModel().createNewEntryRow("entry");
        // Clicking the name cell opens the dialog; lastShown returns the parameter it was opened
        // with.
        Forms.click(view, "confirmtypename");
        FormView dialog = detail(Forms.lastShown(view)).open();
        Forms.edit(dialog, "confirmtype", "D");
        Forms.edit(dialog, "odmonth", 1);
        Forms.edit(dialog, "odday", 15);
        Forms.click(dialog, "btnok");
        assertTrue(dialog.isClosed());
        assertEquals("D", view.getModel().getValue("confirmtype", 0));
        assertEquals("Months later", view.getModel().getValue("confirmtypename", 0));
        // The description is built from field keys and values joined by ';', so odmonth 1 and
        // odday 15 give "odmonth = 1;odday = 15;". Only the fields of type D appear.
        assertEquals("odmonth = 1;odday = 15;", view.getModel().getValue("confirmtypedesc", 0));

        // The stored detail goes back into the dialog; the old type's fields are cleared.
        Forms.click(view, "confirmtypename");
        FormShowParameter shown = Forms.lastShown(view);
        // The row's stored detail is passed as a JSON string under CONFIRMTYPEDETAIL, with the
        // type under an upper-case CONFIRMTYPE key.
        assertEquals("D", JSON.parseObject((String) shown.getCustomParam("CONFIRMTYPEDETAIL")).getString("CONFIRMTYPE"));
        FormView again = detail(shown).open();
        assertEquals(15, again.getModel().getValue("odday"));
        Forms.edit(again, "confirmtype", "E");
        // The int field of the old type is reset to 0, not to null.
        assertEquals(0, again.getModel().getValue("odday"));
        // OK is clicked twice, once with monsettlementday at 0 and once at 32. Each refusal adds
        // one message, giving the two identical entries, and 31 is then accepted.
        Forms.click(again, "btnok");
        Forms.edit(again, "monsettlementday", 32);
        Forms.click(again, "btnok");
        assertFalse(again.isClosed());
        assertEquals(List.of("请输入正确的“账单结算日”。", "请输入正确的“账单结算日”。"), again.getMessages());
        Forms.edit(again, "monsettlementday", 31);
        Forms.click(again, "btnok");
        // The returned data nests the field values under DETAIL.DATA, next to the top-level
        // CONFIRMTYPE.
        Map<?, ?> data = JSON.parseObject((String) view.getModel().getValue("confirmtypedata", 0));
        assertEquals("E", data.get("CONFIRMTYPE"));
        assertEquals(31, ((Map<?, ?>) ((Map<?, ?>) data.get("DETAIL")).get("DATA")).get("monsettlementday"));

        // On binding, the name and a description in the form's words are rebuilt from the data.
        FormView reopened = condition().open(view.getModel().getDataEntity());
        assertEquals("月结", reopened.getModel().getValue("confirmtypename", 0));
        // The rebuilt description uses the field captions rather than keys and lists every field
        // of type E, including the two left at 0.
        assertEquals("账单结算日 = 31;月数 = 0;天数 = 0;", reopened.getModel().getValue("confirmtypedesc", 0));

        // Clearing the shown type clears the type, its data and description.
        Forms.edit(reopened, "confirmtypename", "", 0);
        assertNull(reopened.getModel().getValue("confirmtype", 0));
        // The type becomes null, but the data and description become empty strings.
        assertEquals("", reopened.getModel().getValue("confirmtypedata", 0));
        assertEquals("", reopened.getModel().getValue("confirmtypedesc", 0));
    }
}
