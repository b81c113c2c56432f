/*
 * Tests how the receipt condition plugin links three entry fields: the prepayment flag unlocks the
 * control step, and the step sets, locks or clears the prepayment control strategy. One row is
 * driven through each change in turn.
 */
package kd.bd.sbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.host.Forms;
import kd.host.TestData;

class RecConditionFromPluginTest {

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    @Test
    void controlStepNeedsPrepaymentAndStrategyFollowsTheStep() {
        FormView view = Forms.form("bd_reccondition").plugins(RecConditionFromPlugin.class)
                .entry("entry", "ispre:bool", "controlsend:combo", "prepayctrlstrategy:combo").open();
        Forms.operate(view, "newentry", "entry");
        // A new row starts with ispre off, so both the step and the strategy are locked.
        assertFalse(view.isEnabled("controlsend", 0));
        assertFalse(view.isEnabled("prepayctrlstrategy", 0));

        Forms.edit(view, "ispre", true, 0);
        assertTrue(view.isEnabled("controlsend", 0));
        // With sm_delivernotice as the step, the strategy is filled with "F" and left editable.
        Forms.edit(view, "controlsend", "sm_delivernotice", 0);
        assertEquals("F", view.getModel().getValue("prepayctrlstrategy", 0));
        assertTrue(view.isEnabled("prepayctrlstrategy", 0));

        // Clearing the strategy while a step is set restores it.
        Forms.edit(view, "prepayctrlstrategy", null, 0);
        assertEquals("F", view.getModel().getValue("prepayctrlstrategy", 0));

        // With sm_salorder the strategy keeps "F" but is locked.
        Forms.edit(view, "controlsend", "sm_salorder", 0);
        assertEquals("F", view.getModel().getValue("prepayctrlstrategy", 0));
        assertFalse(view.isEnabled("prepayctrlstrategy", 0));

        // An empty step clears the strategy.
        Forms.edit(view, "controlsend", null, 0);
        assertNull(view.getModel().getValue("prepayctrlstrategy", 0));

        Forms.edit(view, "controlsend", "im_saloutbill", 0);
        // Turning ispre off clears the step and the strategy and locks the step again.
        Forms.edit(view, "ispre", false, 0);
        assertNull(view.getModel().getValue("controlsend", 0));
        assertNull(view.getModel().getValue("prepayctrlstrategy", 0));
        assertFalse(view.isEnabled("controlsend", 0));
    }
}
