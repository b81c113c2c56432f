/*
 * Tests the manufacturing BOM edit plugin on the form declared in layout: a header, a component
 * grid with two sub-grids, and a co-product grid. The first test covers what choosing a component
 * fills in, quantity rounding, how a percent-type bill mirrors the product into co-product row 0,
 * and configured-code pickers. The second covers batch ranges, validity dates, quantity types,
 * setup totals, component pickers and percent guards. The third covers the replace operation
 * opened from the list, its org check, the header lock and the page-cache flag shared with the
 * list. setUp stores one org, one unit and two materials.
 */
package kd.bd.sbd.formplugin.pdm.mftbom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.form.field.TextEdit;
import kd.bos.mvc.form.FormView;
import kd.host.Forms;
import kd.host.TestData;

class BOMTplEditTest {

    private DynamicObject unit;
    private DynamicObject product;
    private DynamicObject part;
    private DynamicObject org;

    /**
     * A ":type" suffix gives a field's base-data entity or value type. qtyentry and setupentry are
     * sub-grids under each component row.
     */
    static Forms layout() {
        return Forms.form("pdm_mftbom").plugins(BOMTplEdit.class)
                .header("material:bd_material", "version:bd_bomversion_new", "auxproperty", "type:mpdm_bomtype",
                        "createorg:bos_org", "useorg:bos_org", "status", "configuredcode:bd_configuredcode",
                        "replacenonum", "headoutputpercent:decimal", "iscoproduct:bool", "entryseq_set:int",
                        "entrymaterial_set:bd_material", "entryunit_set:bd_measureunits", "entryqty_set:decimal")
                .entry("entry", "entrymaterial:bd_material", "entryunit:bd_measureunits", "entrytype",
                        "entryqtytype", "entryqtynumerator:decimal", "entryqtydenominator:decimal", "entryqty:decimal",
                        "entryvaliddate:date", "entryinvaliddate:date", "entryversion:bd_bomversion_new",
                        "entryauxproperty", "entryconfiguredcode:bd_configuredcode")
                .subEntry("entry", "qtyentry", "qtyentrybatchstartqty:decimal", "qtyentrybatchendqty:decimal")
                .subEntry("entry", "setupentry", "setupentrysetuplocation", "setupentryqty:decimal")
                .entry("copentry", "copentrymaterial:bd_material", "copentrytype", "outputpercent:decimal",
                        "copentryvaliddate:date", "copentryinvaliddate:date", "copentryversion:bd_bomversion_new",
                        "copentryauxproperty", "copentryunit:bd_measureunits", "copentryqty:decimal")
                .controls(new Tab("tab_entry"), new TextEdit("replacenonum"))
                .operation("deletecopentry", "deleteentry");
    }

    @BeforeEach
    void setUp() {
        TestData.reset();
        org = TestData.save("bos_org", "number", "O1");
        // The unit's precision 2 shows up in the setup total 0.34 below, while the component
        // quantity of 1/3 comes out at three places as 0.334.
        unit = TestData.save("bd_measureunits", "number", "pcs", "precision", 2, "precisionaccount", "3");
        product = material("P1");
        part = material("C1");
    }

    /** A material that is its own master, as stored materials are. */
    private DynamicObject material(String number) {
        DynamicObject m = TestData.save("bd_material", "number", number, "baseunit", unit);
        // The primary key exists only after the first save, so masterid is set afterwards and the
        // record is saved a second time.
        m.set("masterid", m.getPkValue());
        TestData.save(m);
        return m;
    }

    @Test
    void componentRowsTakeUnitAndQuantityAndPercentBillsMirrorTheProductInRowZero() {
        FormView view = layout().initValue("createorg", org).open();
        Forms.operate(view, "newentry", "entry");
        Forms.edit(view, "entrytype", "A", 0);
        // Choosing a component fills entryunit from the material's base unit.
        Forms.edit(view, "entrymaterial", part, 0);
        assertEquals(unit.getPkValue(), ((DynamicObject) view.getModel().getValue("entryunit", 0)).getPkValue());
        Forms.edit(view, "entryqtynumerator", new BigDecimal("1.000"), 0);
        Forms.edit(view, "entryqtydenominator", new BigDecimal("3"), 0);
        // 1.000 / 3 = 0.3333…, and the expected 0.334 shows the value rounded up at three places.
        assertEquals(new BigDecimal("0.334"), view.getModel().getValue("entryqty", 0));

        // A type with ispercent true makes this a percent bill. Setting the product after the type
        // fills co-product row 0.
        Forms.edit(view, "type", TestData.save("mpdm_bomtype", "number", "T9", "ispercent", true));
        Forms.edit(view, "material", product);
        // Row 0 carries type "10740", the product as material with editing disabled, and an output
        // percent of 100. It stays the only co-product row, outputpercent is shown and copentryqty
        // is hidden.
        assertEquals("10740", view.getModel().getValue("copentrytype", 0));
        assertEquals(product.getPkValue(), ((DynamicObject) view.getModel().getValue("copentrymaterial", 0)).getPkValue());
        // Configured-code pickers list only the codes of the row's material.
        TestData.save("bd_configuredcode", "number", "CC1", "material", product);
        TestData.save("bd_configuredcode", "number", "CC2", "material", part);
        // The header picker filters by the header material (product, so CC1), and the row picker
        // filters by the row's material (part, so CC2).
        assertEquals(java.util.List.of("CC1"), java.util.Arrays.stream(Forms.f7Rows(Forms.f7(view, "configuredcode")))
                .map(r -> r.getString("number")).toList());
        assertEquals(java.util.List.of("CC2"), java.util.Arrays.stream(Forms.f7Rows(Forms.f7(view, "entryconfiguredcode", 0)))
                .map(r -> r.getString("number")).toList());
        assertEquals(0, new BigDecimal(100).compareTo((BigDecimal) view.getModel().getValue("outputpercent", 0)));
        assertFalse(view.isEnabled("copentrymaterial", 0));
        assertEquals(1, view.getModel().getEntryRowCount("copentry"));
        assertTrue(view.isVisible("outputpercent"));
        assertFalse(view.isVisible("copentryqty"));
    }

    @Test
    void rangesDatesQuantityTypesSetupsAndPercentGuards() {
        FormView view = layout().initValue("createorg", org).open();
        Forms.operate(view, "newentry", "entry");
        // Quantity type C lets batch-range rows be added under row 0.
        Forms.edit(view, "entryqtytype", "C", 0);
        Forms.operate(view, "newentry", "qtyentry");
        Forms.operate(view, "newentry", "qtyentry");
        // The new range row 1 starts at 1. Setting row 0's end to 5 and row 1's start to -1 are
        // both reset to 1, each adding one message, while row 1's end of 3 is kept, giving two
        // messages in all.
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) view.getModel().getValue("qtyentrybatchstartqty", 1)));
        Forms.edit(view, "qtyentrybatchendqty", new BigDecimal(5), 0);
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) view.getModel().getValue("qtyentrybatchendqty", 0)));
        Forms.edit(view, "qtyentrybatchstartqty", new BigDecimal(-1), 1);
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) view.getModel().getValue("qtyentrybatchstartqty", 1)));
        Forms.edit(view, "qtyentrybatchendqty", new BigDecimal(3), 1);
        assertEquals(0, new BigDecimal(3).compareTo((BigDecimal) view.getModel().getValue("qtyentrybatchendqty", 1)));
        assertEquals(2, view.getMessages().size());

        // An empty invalid date falls back to 2029-01-01; valid after invalid is reverted; the
        // quantity type empties the other sub-grid.
        java.util.Date valid = java.sql.Date.valueOf("2020-01-01");
        // Setting the valid date fills an empty invalid date with 2029-01-01. A later valid date
        // of 2030-01-01 lies past that invalid date and is reverted to 2020-01-01.
        Forms.edit(view, "entryvaliddate", valid, 0);
        assertEquals(java.sql.Date.valueOf("2029-01-01").getTime(),
                ((java.util.Date) view.getModel().getValue("entryinvaliddate", 0)).getTime());
        Forms.edit(view, "entryvaliddate", java.sql.Date.valueOf("2030-01-01"), 0);
        assertEquals(valid, view.getModel().getValue("entryvaliddate", 0));
        // Switching the quantity type to A removes both range rows.
        Forms.edit(view, "entryqtytype", "A", 0);
        assertEquals(0, view.getModel().getEntryRowCount("qtyentry"));

        // The setup page totals the row's quantity by its unit (precision 2, ceiling).
        Forms.edit(view, "entryunit", unit, 0);
        Forms.edit(view, "entryqtynumerator", BigDecimal.ONE, 0);
        Forms.edit(view, "entryqtydenominator", new BigDecimal(3), 0);
        Forms.selectTab(view, "tab_entry", "tabpage_setupentry");
        // The setup header quantity is the row quantity of 1/3 rounded up at the unit's two
        // places: 0.34.
        assertEquals(new BigDecimal("0.34"), view.getModel().getValue("entryqty_set"));
        view.getModel().batchCreateNewEntryRow("setupentry", 2);
        Forms.edit(view, "setupentryqty", new BigDecimal("0.2"), 0);
        // A second 0.2 would take the setup rows to 0.4, beyond the 0.34 total, and it is reset to
        // 0.
        Forms.edit(view, "setupentryqty", new BigDecimal("0.2"), 1);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("setupentryqty", 1)));

        // Component pickers exclude the product and the co-products, not other components.
        Forms.edit(view, "material", product);
        Forms.edit(view, "entrymaterial", part, 0);
        // The row's own material C1 is still offered, while the product P1 is excluded.
        assertEquals(java.util.List.of("C1"), java.util.Arrays.stream(Forms.f7Rows(Forms.f7(view, "entrymaterial", 0)))
                .map(r -> r.getString("number")).toList());

        // A percent bill keeps row 0 and needs an output percent above 0.
        Forms.edit(view, "type", TestData.save("mpdm_bomtype", "number", "T9", "ispercent", true));
        // A second co-product row is added so that deletion can be checked on both row 0 and row
        // 1.
        view.getModel().createNewEntryRow("copentry");
        // On a percent bill, deleting row 0 leaves the product row in place, still type "10740".
        // Deleting row 1 does remove it, leaving one row.
        Forms.operate(view, "deletecopentry", "copentry", 0);
        assertEquals("10740", view.getModel().getValue("copentrytype", 0));
        Forms.operate(view, "deletecopentry", "copentry", 1);
        assertEquals(1, view.getModel().getEntryRowCount("copentry"));
        // A header output percent of 0 makes save fail with the expected message.
        view.getModel().setValue("headoutputpercent", BigDecimal.ZERO);
        assertFalse(Forms.operate(view, "save").isSuccess());
        assertTrue(view.getMessages().contains("主产品产出比例必须大于0。"));
    }

    @Test
    void replaceNeedsTheUseOrgToBeTheCreatorAndTheListsOrgAndLocksTheHeader() {
        // A stored BOM with status C, created by org and opened from a list that has the same org
        // selected.
        DynamicObject bom = TestData.save("pdm_mftbom", "number", "B1", "createorg", org, "status", "C",
                "material", product);
        kd.bos.mvc.list.AbstractListView list = Forms.list("pdm_mftbom").openList();
        Forms.selectOrg(list, org.getPkValue());
        kd.bos.form.FormShowParameter shown = list.showBill(bom.getPkValue());
        // useorgId is passed as the org key in string form and names the creating org.
        shown.setCustomParam("useorgId", String.valueOf(org.getPkValue()));
        FormView view = layout().with(shown).openPk(bom.getPkValue());
        assertTrue(view.isEnabled("material"));
        // A successful replace disables the header material and sets "replace" to "1" in the
        // view's page cache.
        assertTrue(Forms.operate(view, "replace").isSuccess());
        assertFalse(view.isEnabled("material"));
        assertEquals("1", view.getPageCache().get("replace"));

        // Another org in the list refuses the replace.
        Forms.selectOrg(list, 99L);
        FormView other = layout().with(list.showBill(bom.getPkValue())).openPk(bom.getPkValue());
        other.getFormShowParameter().setCustomParam("useorgId", String.valueOf(org.getPkValue()));
        assertFalse(Forms.operate(other, "replace").isSuccess());
        assertEquals("不是当前组织创建的数据，无法进行BOM替代。", other.getMessages().get(0));

        // Deleting unlocks the header and clears the flag here and in the list.
        list.getPageCache().put("replace", "1");
        // Delete re-enables the header material and removes the "replace" entry from the list's
        // page cache, not only from the view's.
        Forms.operate(view, "delete");
        assertTrue(view.isEnabled("material"));
        assertEquals(null, list.getPageCache().get("replace"));
    }
}
