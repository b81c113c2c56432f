/*
 * Checks AuxPtyValueFormPlugin on bd_auxptyvalue forms opened through the Forms host with a small
 * declared layout. setUp stores a COLOR property whose values come from bd_color and a SIZE
 * property with no source, plus three colors of which OLD is disabled. It also stores material M1
 * using both properties and M2, which uses no aux properties. The tests cover field locking, F7
 * lists, reset from the source, adding rows through a list, a single default and clearing on
 * material change.
 */
package kd.bd.sbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.host.Forms;
import kd.host.TestData;

class AuxPtyValueFormPluginTest {

    private DynamicObject color;
    private DynamicObject size;
    private DynamicObject material;
    private DynamicObject red;
    private DynamicObject blue;

    @BeforeEach
    void setUp() {
        TestData.reset();
        DynamicObject source = TestData.save("bos_entityobject", "number", "bd_color");
        // valuesource points at the bd_color entity, so reset and add read their values from
        // bd_color.
        color = TestData.save("bd_auxproperty", "number", "COLOR", "valuetype", "1", "valuesource", source);
        size = TestData.save("bd_auxproperty", "number", "SIZE", "valuetype", "3");
        red = TestData.save("bd_color", "number", "RED", "name", "Red", "status", "C", "enable", "1");
        blue = TestData.save("bd_color", "number", "BLUE", "name", "Blue", "status", "C", "enable", "1");
        // OLD is disabled, and reset brings only RED and BLUE.
        TestData.save("bd_color", "number", "OLD", "name", "Old", "status", "C", "enable", "0");
        material = TestData.row("bd_material", "number", "M1", "status", "C", "enable", "1", "isuseauxpty", true);
        material.getDynamicObjectCollection("auxptyentry").addNew().set("auxpty", color);
        material.getDynamicObjectCollection("auxptyentry").addNew().set("auxpty", size);
        TestData.save(material);
        // M2 does not use aux properties. The material F7 later lists only M1.
        TestData.save("bd_material", "number", "M2", "status", "C", "enable", "1", "isuseauxpty", false);
    }

    /**
     * Reduces records to their numbers so lists can be compared.
     */
    private static List<String> numbers(DynamicObject[] rows) {
        return Arrays.stream(rows).map(r -> r.getString("number")).toList();
    }

    /**
     * Declares only the fields the plugin reads: three header references, the value entry's
     * columns, and btn_addrow as a donothing operation so clicks reach the plugin.
     */
    private static Forms layout() {
        return Forms.form("bd_auxptyvalue").plugins(AuxPtyValueFormPlugin.class)
                .header("material:bd_material", "auxpty:bd_auxproperty", "modifier:bos_user")
                .entry("entryentity", "auxptyvalueid:long", "apvaluenum", "apvaluenames", "isdefault:bool", "isenable:bool")
                .operation("btn_addrow", "donothing");
    }

    @Test
    void openedFromAMaterialOrOnAStoredRecordTheMaterialAndPropertyAreLocked() {
        // Opening with isFromMaterial "1" and the pk strings fills material and auxpty and
        // disables both.
        FormView fromMaterial = layout().param("isFromMaterial", "1").param("material", material.getPkValue().toString())
                .param("auxpty", color.getPkValue().toString()).open();
        assertEquals(material.getPkValue(), ((DynamicObject) fromMaterial.getModel().getValue("material")).getPkValue());
        assertEquals(color.getPkValue(), ((DynamicObject) fromMaterial.getModel().getValue("auxpty")).getPkValue());
        assertFalse(fromMaterial.isEnabled("material") || fromMaterial.isEnabled("auxpty"));
        // Without those params the material field stays editable.
        assertTrue(layout().open().isEnabled("material"));

        DynamicObject stored = TestData.save("bd_auxptyvalue", "material", material, "auxpty", color);
        // A stored record reopened by pk also has both fields locked.
        FormView edit = layout().openPk(stored.getPkValue());
        assertFalse(edit.isEnabled("material") || edit.isEnabled("auxpty"));
    }

    @Test
    void fillsAMaterialsValuesFromTheSourceAddsRowsAndKeepsOneDefault() {
        FormView view = layout().open();
        // Clicking btn_addrow before a material is chosen only shows a prompt.
        Forms.itemClick(view, "btn_addrow", "btn_addrow");
        assertEquals("请先选择物料。", view.getMessages().get(0));
        // Only M1 is offered, since M2 does not use aux properties.
        assertEquals(List.of("M1"), numbers(Forms.f7Rows(Forms.f7(view, "material"))));
        Forms.edit(view, "material", material);
        // Only COLOR is offered, although M1 carries SIZE too.
        assertEquals(List.of("COLOR"), numbers(Forms.f7Rows(Forms.f7(view, "auxpty"))));
        Forms.edit(view, "auxpty", color);

        // Reset fills one row per enabled bd_color value, RED then BLUE, and leaves out OLD.
        Forms.itemClick(view, "btnreset", null);
        assertEquals(List.of("RED", "BLUE"), view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("apvaluenum")).toList());
        // Rows filled by reset come in enabled.
        assertEquals(Boolean.TRUE, view.getModel().getValue("isenable", 1));

        // Adding rows: the list opens on the values already there; picked new ones are appended.
        view.getModel().deleteEntryRow("entryentity", 1);
        // With only RED left, the list opens with RED preselected. Picking RED and BLUE appends
        // only BLUE, so no row is duplicated.
        Forms.itemClick(view, "btn_addrow", "btn_addrow");
        ListShowParameter list = (ListShowParameter) Forms.lastShown(view);
        assertEquals("bd_color", list.getBillFormId());
        assertEquals(List.of(red.getPkValue()), List.of(list.getSelectedRows().getPrimaryKeyValues()));
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(red.getPkValue()));
        picked.add(new ListSelectedRow(blue.getPkValue()));
        Forms.closeChild(view, picked);
        assertEquals(List.of("RED", "BLUE"), view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("apvaluenum")).toList());

        Forms.edit(view, "isdefault", true, 1);
        Forms.edit(view, "isdefault", true, 0);
        // Marking row 0 as default clears row 1, so at most one row is default.
        assertEquals(Boolean.FALSE, view.getModel().getValue("isdefault", 1));

        // A hand-input property has no values to reset to.
        Forms.edit(view, "auxpty", size);
        // SIZE has no source, so reset leaves the entry empty.
        Forms.itemClick(view, "btnreset", null);
        assertTrue(view.getModel().getEntryEntity("entryentity").isEmpty());

        // Another material clears the property and the values.
        Forms.edit(view, "material", TestData.save("bd_material", "number", "M3"));
        assertNull(view.getModel().getValue("auxpty"));
        assertTrue(view.getModel().getEntryEntity("entryentity").isEmpty());
    }
}
