/*
 * Covers two plugins of the require type form. The list plugin turns its "projectreq" parameter
 * into a Boolean custom parameter on the bill it opens. The edit plugin limits the tracerange
 * picker to domains listed in configurations with enable "1", and it switches the caption of
 * orderinvolvedmrp as projectreq changes.
 */
package kd.bd.sbd.formplugin.requiretype;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.host.Forms;
import kd.host.TestData;

class RequireTypePluginTest {

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    @Test
    void listPassesProjectRequirementToTheBillItOpens() {
        AbstractListView list = Forms.list("bd_requiretype").plugins(RequireTypeListPlugin.class)
                .param("projectreq", "true").openList();
        // Only the exact text "true" gives Boolean.TRUE. "TRUE" gives FALSE, so the comparison is
        // case-sensitive.
        assertEquals(Boolean.TRUE, list.showBill(null).getCustomParam("projectreq"));

        AbstractListView other = Forms.list("bd_requiretype").plugins(RequireTypeListPlugin.class)
                .param("projectreq", "TRUE").openList();
        assertEquals(Boolean.FALSE, other.showBill(null).getCustomParam("projectreq"));
    }

    @Test
    void traceRangeLimitedToEnabledConfigDomainsAndCaptionFollowsProjectRequirement() {
        DynamicObject d1 = TestData.save("bd_tracedomain", "number", "D1");
        DynamicObject d2 = TestData.save("bd_tracedomain", "number", "D2");
        TestData.save("bd_tracedomain", "number", "D3");
        // row builds unsaved records so entries can be added before both records are saved in one
        // call.
        DynamicObject on = TestData.row("bd_manustrconfig", "status", "C", "enable", "1");
        on.getDynamicObjectCollection("entryentity").addNew().set("domain", d1);
        // The configuration with enable "0" keeps D2 out of the picker. D3 is in no configuration,
        // so it is left out as well.
        DynamicObject off = TestData.row("bd_manustrconfig", "status", "C", "enable", "0");
        off.getDynamicObjectCollection("entryentity").addNew().set("domain", d2);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {on, off});

        FormView view = Forms.form("bd_requiretype").plugins(RequireTypeEditPlugin.class)
                .header("tracerange:bd_tracedomain", "projectreq:bool", "orderinvolvedmrp:bool").open();
        BeforeF7SelectEvent f7 = Forms.f7(view, "tracerange");
        assertEquals(Arrays.asList("D1"), Arrays.stream(Forms.f7Rows(f7)).map(r -> r.getString("number")).toList());

        // The caption follows the value in both directions: "直接需求" when projectreq is true,
        // "参与MRP" when it is false.
        Forms.edit(view, "projectreq", true);
        assertEquals("直接需求", view.getCaption("orderinvolvedmrp"));
        Forms.edit(view, "projectreq", false);
        assertEquals("参与MRP", view.getCaption("orderinvolvedmrp"));
    }
}
