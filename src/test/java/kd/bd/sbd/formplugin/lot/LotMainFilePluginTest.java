/*
 * Tests the lot form plugin. Opening a saved lot fills its entry grid and its bill list from that
 * lot's movement-track rows only, and filling the grid does not mark the model as changed. A new
 * lot lists nothing until it is saved and refreshed. layout builds a fresh form definition on each
 * call, and listed refreshes the bill list before it reads bill numbers. setUp clears the test
 * store so records never carry from one test to another.
 */
package kd.bd.sbd.formplugin.lot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.host.Forms;
import kd.host.TestData;

class LotMainFilePluginTest {

    /**
     * Every entry field gets an "e" prefix, so "billno" becomes "ebillno", which is the key the
     * assertions read from the grid.
     */
    private static final String[] ENTRY = Arrays.stream(new String[] {"movedirect", "billentity", "billno", "billdate",
            "dseq", "qty", "unit", "srcsupplier", "srcbizorg", "srcdept", "srcwarehouse", "srclocation", "descustomer",
            "desbizorg", "desdept", "deswarehouse", "deslocation", "srclot", "createtime"}).map(c -> "e" + c)
            .toArray(String[]::new);

    private static Forms layout() {
        return Forms.form("bd_lot").plugins(LotMainFilePlugin.class).header("number").entry("entryentity", ENTRY)
                .controls(new BillList("billlistap", "bd_lotmovetrack"));
    }

    /**
     * The refresh runs first so the numbers reflect the list filter after the latest save or
     * refresh operation, not the rows loaded when the view opened.
     */
    private static List<String> listed(FormView view) {
        BillList list = view.getControl("billlistap");
        list.refresh();
        return list.getRows().stream().map(r -> r.getString("billno")).toList();
    }

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    @Test
    void showsTheLotsLinkedBillsAndMovementTrack() {
        DynamicObject lot = TestData.save("bd_lot", "number", "L1");
        DynamicObject other = TestData.save("bd_lot", "number", "L2");
        TestData.save("bd_lotmovetrack", "lot", lot.getPkValue(), "billno", "IN-1", "qty", 5);
        // IN-9 belongs to lot L2, so it must appear in neither the grid nor the list of lot L1.
        TestData.save("bd_lotmovetrack", "lot", other.getPkValue(), "billno", "IN-9", "qty", 1);
        TestData.save("bd_lotmovetrack", "lot", lot.getPkValue(), "billno", "OUT-1", "qty", 2);
        layout().shown("entryentity");

        FormView view = layout().openPk(lot.getPkValue());
        // Only IN-1 and OUT-1 belong to L1. The grid puts OUT-1, the row saved later, at row 0,
        // while the bill list returns the two numbers in ascending order.
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("OUT-1", view.getModel().getValue("ebillno", 0));
        assertEquals("IN-1", view.getModel().getValue("ebillno", 1));
        // Filling the grid on open must not count as a user edit.
        assertFalse(view.getModel().getDataChanged());
        assertEquals(List.of("IN-1", "OUT-1"), listed(view));

        // A new lot lists nothing; once saved and reloaded it lists its own track.
        FormView created = layout().initValue("number", "L3").open();
        assertEquals(List.of(), listed(created));
        // The save gives the new lot its primary key, and the track row saved next refers to that
        // key.
        Forms.operate(created, "save");
        Object id = created.getModel().getDataEntity().getPkValue();
        TestData.save("bd_lotmovetrack", "lot", id, "billno", "IN-3", "qty", 3);
        Forms.operate(created, "refresh");
        assertEquals(List.of("IN-3"), listed(created));
        assertEquals("IN-3", created.getModel().getValue("ebillno", 0));
    }
}
