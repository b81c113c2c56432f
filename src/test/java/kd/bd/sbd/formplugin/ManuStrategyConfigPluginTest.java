/*
 * Tests the list and edit plugins of the manufacturing strategy config. The list test checks that
 * maintenance buttons are hidden for a non-admin and that init works in two steps: the operation
 * only caches the selected ids, and the preset entry rows are written back after the user
 * confirms. The edit test registers im_purinbill metadata, then shows that picking a dimension
 * field needs a bill on the parent row, opens the bd_selectfield tree for that bill, and turns
 * returned node ids into stored field paths.
 */
package kd.bd.sbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.host.Forms;
import kd.host.TestData;

class ManuStrategyConfigPluginTest {

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    @Test
    void listHidesMaintenanceFromNonAdminsAndInitRestoresPresetAfterConfirm() {
        DynamicObject config = TestData.save("bd_manustrconfig", "number", "C1", "status", "C", "enable", "1");
        // The default test user is not an admin, so tblnew and barinit are hidden.
        AbstractListView list = Forms.list("bd_manustrconfig").plugins(ManuStrategyConfigListPlugin.class).openList();
        assertFalse(list.isVisible("tblnew"));
        assertFalse(list.isVisible("barinit"));

        list.getBillList().selectPks(config.getPkValue());
        // The init operation succeeds but only records the selected keys as a JSON array under
        // init_ids in the page cache.
        assertTrue(list.invokeOperation("init").isSuccess());
        assertEquals("[" + config.getPkValue() + "]", list.getPageCache().get("init_ids"));
        // The stored row is restored from the preset only in the Yes callback, so its first entry
        // row then points at im_mdc_mftproorder.
        Forms.confirm(list, "init", MessageBoxResult.Yes);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(config.getPkValue(), "bd_manustrconfig");
        assertEquals("im_mdc_mftproorder", stored.getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObject("billentity").getString("number"));
        assertTrue(list.getMessages().contains("初始化成功。"));

        PermissionServiceHelper.setAdmin(10L);
        // After user 10 is made an admin, a newly opened list shows tblnew.
        assertTrue(Forms.list("bd_manustrconfig").plugins(ManuStrategyConfigListPlugin.class).openList().isVisible("tblnew"));
    }

    @Test
    void editPicksBillFieldsFromThePropertyTreeForDimensionRows() {
        MainEntityType bill = EntityMetadataCache.getDataEntityType("im_purinbill");
        // A header text field and an entry text field give the property tree one node of each
        // kind.
        bill.addProperty(new TextProp() {{ setName("billno"); }});
        bill.addProperty(new EntryProp("billentry", bill.getEntryType("billentry")));
        bill.getEntryType("billentry").addProperty(new TextProp() {{ setName("lotnumber"); }});
        DynamicObject billEntity = TestData.entity("im_purinbill");

        FormView view = Forms.form("bd_manustrconfig").plugins(ManuStrategyConfigEditPlugin.class)
                .entry("entryentity", "billentity:bos_entityobject").subEntry("entryentity", "subentryentity", "field")
                .open();
        // The save button is hidden and flexpanelap is disabled as soon as the form opens.
        assertFalse(view.isVisible("bar_save"));
        assertFalse(view.isEnabled("flexpanelap"));
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().batchCreateNewEntryRow("subentryentity", 2);
        // With no bill on the parent row, no form is shown; the message numbers the row from 1.
        Forms.click(view, "field");
        assertTrue(view.getShownForms().isEmpty());
        assertEquals("请先填写“追溯范围”第1行“单据”。", view.getMessages().get(0));

        view.getModel().setValue("billentity", billEntity, 0);
        // Editing row 1 makes it the current subentry row, so the next click and the returned pick
        // apply to row 1.
        Forms.edit(view, "field", "x", 1);
        Forms.click(view, "field");
        FormShowParameter shown = Forms.lastShown(view);
        assertEquals("bd_selectfield", shown.getFormId());
        String tree = JSON.toJSONString(JSON.parse((String) shown.getCustomParam("treenodes")));
        // Tree node ids carry either a billhead prefix or the entry key.
        assertTrue(tree.contains("\"billhead.billno\"") && tree.contains("\"billentry.lotnumber\""));

        Forms.closeChild(view, "billhead.billno");
        // The billhead prefix is dropped: "billhead.billno" is stored as "billno".
        assertEquals("billno", view.getModel().getValue("field", 1));
        Forms.edit(view, "field", "y", 0);
        Forms.closeChild(view, "lotnumber.id");
        // A returned id without a prefix is stored under the entry key: "lotnumber.id" becomes
        // "billentry.lotnumber.id".
        assertEquals("billentry.lotnumber.id", view.getModel().getValue("field", 0));

        // Another bill clears the picked fields.
        Forms.edit(view, "billentity", TestData.row("bos_entityobject", "id", "im_saloutbill"), 0);
        // Both subentry rows are cleared, not just the current one.
        assertEquals("", view.getModel().getValue("field", 0));
        assertEquals("", view.getModel().getValue("field", 1));
    }
}
