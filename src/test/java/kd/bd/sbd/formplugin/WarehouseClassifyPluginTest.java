/*
 * Tests that the warehouse classify plugin clears the issys system-preset flag on records that are
 * new or copied, while an existing record keeps the flag through a save.
 */
package kd.bd.sbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.host.Forms;
import kd.host.TestData;

class WarehouseClassifyPluginTest {

    private static Forms layout() {
        return Forms.form("bd_warehouseclassify").plugins(WarehouseClassifyPlugin.class).header("number", "issys:bool");
    }

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    @Test
    void newAndCopiedRecordsAreNeverSystemPresets() {
        // The new record starts with issys true, yet the stored row has false.
        FormView view = layout().initValue("issys", true).initValue("number", "W1").open();
        assertTrue(Forms.operate(view, "save").isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(),
                "bd_warehouseclassify");
        assertFalse(stored.getBoolean("issys"));

        // An edited record keeps its flag on save.
        DynamicObject preset = TestData.save("bd_warehouseclassify", "number", "W0", "issys", true);
        FormView edit = layout().openPk(preset.getPkValue());
        Forms.operate(edit, "save");
        // The preset row is saved unchanged and still has issys true.
        assertTrue(BusinessDataServiceHelper.loadSingle(preset.getPkValue(), "bd_warehouseclassify").getBoolean("issys"));

        FormView copy = layout().copy(edit);
        assertEquals(Boolean.FALSE, copy.getModel().getValue("issys"));
        // The copy has issys false and the model is not marked changed, so the reset does not
        // count as a user edit.
        assertFalse(copy.getModel().getDataChanged());
    }
}
