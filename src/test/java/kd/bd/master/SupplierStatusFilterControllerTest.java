/*
 * Tests SupplierStatusFilterController on the supplier F7. f7() builds a lookup parameter with the
 * origin form id and any extra custom params, and lets the controller add its core filters to an
 * F7 event. It then loads suppliers with those filters and returns their sorted numbers. setUp
 * gives each of three statuses one supplier. The test covers a per-form whitelist from
 * bd_billquerycontrol, the fallback to the status named NORMAL, and the two show-all params.
 */
package kd.bd.master;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.host.TestData;

class SupplierStatusFilterControllerTest {

    /**
     * Status id the test treats as normal; only supplier S1 carries it.
     */
    private static final long NORMAL = 880835462149703680L;

    @BeforeEach
    void setUp() {
        TestData.resetWithRoot();
        for (long status : new long[] {NORMAL, 2L, 3L}) {
            DynamicObject s = TestData.save("bd_supplierstatus", "id", status);
            // Suppliers are numbered by status id, except NORMAL, giving S1, S2 and S3.
            TestData.save("bd_supplier", "number", status == NORMAL ? "S1" : "S" + status, "supplier_status", s);
        }
    }

    /** The supplier F7 of a form: the numbers the controller's filters leave. */
    private static List<String> f7(String originFormId, Object... params) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("bd_supplier");
        p.setLookUp(true);
        p.setCustomParam("originFormId", originFormId);
        // params are key/value pairs and must have even length, since params[i + 1] is read for
        // each key.
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        // The controller writes into e.getQfilters(), which the load below applies as its whole
        // filter.
        BaseDataCustomControllerEvent e = new BaseDataCustomControllerEvent(new Object(), p, BasedataControllerSourceEnum.F7);
        new SupplierStatusFilterController().buildBaseDataCoreFilter(e);
        // Sorting makes the asserted lists independent of load order.
        return Arrays.stream(BusinessDataServiceHelper.load("bd_supplier", "number", e.getQfilters().toArray(new QFilter[0])))
                .map(s -> s.getString("number")).sorted().collect(Collectors.toList());
    }

    @Test
    void theFormsWhitelistOrTheNormalStatusLimitsTheSupplierF7() {
        // Control row for the purchase order form, whitelisting statuses 2 and 3 for the supplier
        // F7.
        DynamicObject control = TestData.row("bd_billquerycontrol", "object", "pm_purorderbill", "basedatatype", "bd_supplier");
        TestData.withEntry(control, "supwhitelist", "fbasedataid_id", 2L);
        TestData.withEntry(control, "supwhitelist", "fbasedataid_id", 3L);
        TestData.save(control);
        TestData.save("bd_billquerycontrol", "object", "pm_other", "basedatatype", "bd_supplier");

        // The whitelisted form sees only S2 and S3. A form with no control row falls back to the
        // normal status, so only S1.
        assertEquals(List.of("S2", "S3"), f7("pm_purorderbill"));
        assertEquals(List.of("S1"), f7("sm_salorder"));
        // A control row with an empty whitelist, or a caller asking for all, adds no status filter.
        assertEquals(List.of("S1", "S2", "S3"), f7("pm_other"));
        assertEquals(List.of("S1", "S2", "S3"), f7("sm_salorder", "setSupStatusShowAll", "true"));
        // "TRUE" in upper case still shows all, just like "true" under the other key.
        assertEquals(List.of("S1", "S2", "S3"), f7("sm_salorder", "showAllListSupplier", "TRUE"));
    }
}
