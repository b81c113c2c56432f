/*
 * Tests the bill type parameter plugin, where at most one entry row is the default and the default
 * row's business type drives the header biztype and bizcategory. A second row marked as default
 * takes over, and only a change to the default row's type reaches the header. Deleting a preset
 * row is refused with a message, while other rows delete.
 */
package kd.bd.sbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.host.Forms;
import kd.host.TestData;

class SmBillTypeParameterPluginTest {

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    @Test
    void oneDefaultRowSetsHeaderTypeAndPresetRowsStay() {
        // Type 210 has category XS; type 211 has no category.
        DynamicObject normal = TestData.save("bd_biztype", "number", "210", "bizcategory", "XS");
        DynamicObject blank = TestData.save("bd_biztype", "number", "211");
        FormView view = Forms.form("sm_billtypeparameter").plugins(SmBillTypeParameterPlugin.class)
                .header("biztype:bd_biztype", "bizcategory")
                .entry("entryentity", "isdefault:bool", "biztypenumber:bd_biztype", "ispreset:bool").open();
        view.getModel().batchCreateNewEntryRow("entryentity", 2);
        view.getModel().setValue("biztypenumber", normal, 0);
        view.getModel().setValue("biztypenumber", blank, 1);
        view.getModel().setValue("ispreset", true, 0);

        // Marking row 0 as default copies its type and that type's category to the header.
        Forms.edit(view, "isdefault", true, 0);
        assertEquals(normal.getPkValue(), ((DynamicObject) view.getModel().getValue("biztype")).getPkValue());
        assertEquals("XS", view.getModel().getValue("bizcategory"));

        // Marking row 1 as default unmarks row 0. Type 211 has no category, so the header gets
        // "BZ".
        Forms.edit(view, "isdefault", true, 1);
        assertEquals(Boolean.FALSE, view.getModel().getValue("isdefault", 0));
        assertEquals(blank.getPkValue(), ((DynamicObject) view.getModel().getValue("biztype")).getPkValue());
        assertEquals("BZ", view.getModel().getValue("bizcategory"));

        // Changing the type of the default row follows; of another row, not.
        Forms.edit(view, "biztypenumber", normal, 1);
        // Row 1 is now the default, so giving it type 210 brings back XS; the later change on row
        // 0 leaves the header alone.
        assertEquals("XS", view.getModel().getValue("bizcategory"));
        Forms.edit(view, "biztypenumber", blank, 0);
        assertEquals("XS", view.getModel().getValue("bizcategory"));

        Forms.operate(view, "deleteentry", "entryentity", 0);
        // Row 0 is preset, so the delete is refused and both rows stay; row 1 then deletes.
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertTrue(view.getMessages().contains("系统预置数据不允许删除。"));
        Forms.operate(view, "deleteentry", "entryentity", 1);
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
    }
}
