/*
 * Tests MaterialBizInfoDetailPlugin, which lists one material's business infos in a tabbed form
 * opened with masterid set to M1. On open, the purchase tab is current and its entry is already
 * filled, and the plan tab is hidden. Selecting the sales and cost tabs fills those entries. The
 * second material's sales info never appears, so each grid holds only infos of the given master.
 */
package kd.bd.master.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.mvc.form.FormView;
import kd.host.Forms;
import kd.host.TestData;

class MaterialBizInfoDetailPluginTest {

    @Test
    void eachSelectedTabListsTheMaterialsBusinessInfos() {
        DynamicObject org = TestData.resetWithRoot();
        DynamicObject unit = TestData.save("bd_measureunits", "number", "kg");
        DynamicObject m = TestData.save("bd_material", "number", "M1");
        DynamicObject other = TestData.save("bd_material", "number", "M2");
        // M1 has a sales info (status C, enabled), a cost info (status B, strategy 5) and a
        // purchase info; M2's sales info must be left out.
        TestData.save("bd_materialsalinfo", "masterid", m, "createorg", org, "salesunit", unit, "status", "C", "enable", "1");
        TestData.save("bd_materialsalinfo", "masterid", other, "createorg", org, "salesunit", unit, "status", "A");
        TestData.save("bd_materialcalinfo", "masterid", m, "createorg", org, "status", "B", "ctrlstrategy", "5");
        TestData.save("bd_materialpurchaseinfo", "masterid", m, "createorg", org, "purchaseunit", unit);
        FormView view = Forms.form("bd_materialbizinfo").plugins(MaterialBizInfoDetailPlugin.class).controls(new Tab("tabap"))
                .entry("purentryentity", "purcreateorg:bos_org", "purunit:bd_measureunits")
                .entry("salentryentity", "salcreateorg:bos_org", "salunit:bd_measureunits", "salstatus", "salenable")
                .entry("calentryentity", "calcreateorg:bos_org", "calstatus", "calctrlstrategy")
                .param("masterid", m.getPkValue()).open();
        // The purchase tab is current on open, and its entry is filled without a tab click.
        assertEquals("purchaseinfo", ((Tab) view.getControl("tabap")).getCurrentTab());
        assertEquals(unit.getPkValue(), view.getModel().getEntryEntity("purentryentity").get(0).getDynamicObject("purunit").getPkValue());
        // No plan application: its tab is hidden.
        assertFalse(view.isVisible("planinfo"));

        Forms.selectTab(view, "tabap", "salinfo");
        List<DynamicObject> sal = view.getModel().getEntryEntity("salentryentity");
        // One row, so M2's sales info with status A was not loaded.
        assertEquals(1, sal.size());
        assertEquals(unit.getPkValue(), sal.get(0).getDynamicObject("salunit").getPkValue());
        assertEquals("C", sal.get(0).getString("salstatus"));

        Forms.selectTab(view, "tabap", "calinfo");
        // Status and control strategy are joined per row: "B" + "5".
        assertEquals(List.of("B5"), view.getModel().getEntryEntity("calentryentity").stream()
                .map(r -> r.getString("calstatus") + r.getString("calctrlstrategy")).collect(Collectors.toList()));
    }
}
