/*
 * Tests the material inventory info plugin on a form whose layout registers both header fields and
 * the edit controls the plugin hooks. setUp stores an org, a unit and two enabled materials that
 * differ in configproperties and base unit. The first test works through the master F7 filter,
 * copying the material and unit, the shelf-life cascade, the min-stock alert and reservation. The
 * second opens a stored record and checks that turning off serial numbers is blocked when a serial
 * record exists, and that enabling lots waits for confirmation only when the material has stock.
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
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MasterBasedataEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.field.UnitEdit;
import kd.bos.mvc.form.FormView;
import kd.host.Forms;
import kd.host.TestData;

class MaterialInvInfoPluginTest {

    private DynamicObject org;
    private DynamicObject unit;
    private DynamicObject m1;

    private static Forms layout() {
        // The controls list registers edit controls for fields whose F7, unit, combo or quantity
        // handling the plugin hooks.
        return Forms.form("bd_materialinventoryinfo").plugins(MaterialInvInfoPlugin.class)
                .header("masterid:bd_material", "material:bd_material", "createorg:bos_org", "baseunit:bd_measureunits",
                        "inventoryunit:bd_measureunits", "status", "ctrlstrategy", "enableserial:bool", "isoutputrequest:bool",
                        "enablelot:bool", "enableshelflifemgr:bool", "shelflife:int", "dateofoverdueforin:int",
                        "dateofoverdueforout:int", "warnleadtime:int", "enablewarnlead:bool", "isreserve:bool",
                        "isallowneginv:bool", "ismininvalert:bool", "mininvqty:decimal")
                .controls(new MasterBasedataEdit("masterid", "bd_material"), new UnitEdit("inventoryunit", "bd_measureunits"),
                        new ComboEdit("shelflifeunit"), new ComboEdit("calculationforenddate"), new ComboEdit("leadtimeunit"),
                        new ComboEdit("caldirection"), new ComboEdit("startdatecaltype"), new QtyEdit("mininvqty"));
    }

    @BeforeEach
    void setUp() {
        TestData.reset();
        org = TestData.save("bos_org", "number", "O1");
        unit = TestData.save("bd_measureunits", "number", "pcs");
        // M1 has configproperties "1" and a base unit; M2 has "3" and no unit. Only M1 passes the
        // masterid F7 filter.
        m1 = TestData.save("bd_material", "number", "M1", "baseunit", unit, "enableinv", true, "enable", true,
                "status", "C", "configproperties", "1", "createorg", org);
        TestData.save("bd_material", "number", "M2", "enableinv", true, "enable", true, "status", "C",
                "configproperties", "3", "createorg", org);
    }

    @Test
    void unitsShelfLifeRulesAlertsAndReservation() {
        FormView view = layout().initValue("createorg", org).open();
        assertEquals(List.of("M1"), Arrays.stream(Forms.f7Rows(Forms.f7(view, "masterid"))).map(r -> r.getString("number")).toList());
        // Picking the master also sets material to the same row and copies its base unit into
        // inventoryunit.
        Forms.edit(view, "masterid", m1);
        assertEquals(m1.getPkValue(), ((DynamicObject) view.getModel().getValue("material")).getPkValue());
        assertEquals(unit.getPkValue(), ((DynamicObject) view.getModel().getValue("inventoryunit")).getPkValue());

        // Turning shelf life on sets caldirection to "3", calculationforenddate and
        // startdatecaltype to "1", and makes the unit and end-date fields required.
        Forms.edit(view, "enableshelflifemgr", true);
        assertEquals("3", view.getModel().getValue("caldirection"));
        assertTrue(view.isMustInput("shelflifeunit") && view.isMustInput("calculationforenddate"));
        assertEquals("1", view.getModel().getValue("calculationforenddate"));
        assertEquals("1", view.getModel().getValue("startdatecaltype"));
        // End-date rule "3" switches the start-date type to "2".
        Forms.edit(view, "calculationforenddate", "3");
        assertEquals("2", view.getModel().getValue("startdatecaltype"));
        // Direction "1" clears the start-date type and makes it optional.
        Forms.edit(view, "caldirection", "1");
        assertNull(view.getModel().getValue("startdatecaltype"));
        assertFalse(view.isMustInput("startdatecaltype"));
        Forms.edit(view, "shelflife", 12);
        // Turning shelf life off resets shelflife from 12 to 0, clears the direction and makes the
        // unit optional again.
        Forms.edit(view, "enableshelflifemgr", false);
        assertEquals(0, view.getModel().getValue("shelflife"));
        assertNull(view.getModel().getValue("caldirection"));
        assertFalse(view.isMustInput("shelflifeunit"));

        // Enabling the min-stock alert makes mininvqty required.
        Forms.edit(view, "ismininvalert", true);
        assertTrue(view.isMustInput("mininvqty"));
        // Negative stock is switched on first, so the next step shows reservation forcing it back
        // to false and locking it.
        Forms.edit(view, "isallowneginv", true);
        Forms.edit(view, "isreserve", true);
        assertEquals(Boolean.FALSE, view.getModel().getValue("isallowneginv"));
        assertFalse(view.isEnabled("isallowneginv"));
    }

    @Test
    void serialAndLotSwitchesCheckExistingSerialsAndStock() {
        DynamicObject info = TestData.save("bd_materialinventoryinfo", "masterid", m1, "material", m1, "createorg", org,
                "enableserial", true, "enablelot", false, "enableshelflifemgr", false, "ctrlstrategy", "5", "status", "A");
        // Opening an existing record locks masterid.
        FormView view = layout().openPk(info.getPkValue());
        assertFalse(view.isEnabled("masterid"));

        // A serial main file for M1 held by the same org counts as a reference. The switch-off is
        // reverted to true and the message is shown.
        TestData.save("bd_snmainfile", "material", m1.getPkValue(), "keeporg", org.getPkValue());
        Forms.edit(view, "enableserial", false);
        assertEquals(Boolean.TRUE, view.getModel().getValue("enableserial"));
        assertEquals("已存在引用，不允许关闭启用序列号管理。", view.getMessages().get(0));

        // Without stock the switch goes through; with stock it waits for the user's OK.
        Forms.edit(view, "enablelot", true);
        assertEquals(Boolean.TRUE, view.getModel().getValue("enablelot"));
        // The balance table is created on the scm route so the stock lookup has a table to query.
        DB.execute(new DBRoute("scm"), "create table if not exists t_im_inv_realbalance (fid bigint)");
        TestData.save("im_inv_realbalance", "material", m1.getPkValue(), "org", org.getPkValue(), "qty", 5);
        FormView stocked = layout().openPk(info.getPkValue());
        // With a quantity of 5 in stock, the edit is held back at false and an OKCancel confirm is
        // raised; getConfirms()[1] holds the options.
        Forms.edit(stocked, "enablelot", true);
        assertEquals(Boolean.FALSE, stocked.getModel().getValue("enablelot"));
        assertEquals(MessageBoxOptions.OKCancel, stocked.getConfirms().get(0)[1]);
        // Answering Yes applies the held value.
        Forms.confirm(stocked, "enablelot", MessageBoxResult.Yes);
        assertEquals(Boolean.TRUE, stocked.getModel().getValue("enablelot"));
    }
}
