/*
 * Tests BillFormUtil: a list show parameter opens in a new main tab with isOpenNewTab added to the
 * given custom params, a bill show parameter carries the pk and the bill status matching the
 * operation status, and verifyUniqueColl accepts exactly one selected id.
 */
package kd.bd.pbd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

class BillFormUtilTest {

    @Test
    void buildsShowParametersAndChecksForOneSelectedRow() {
        ListShowParameter list = BillFormUtil.assembleShowListFormParam("pur_supuser", Map.of("org", 1L), null);
        assertEquals("pur_supuser", list.getBillFormId());
        assertEquals("_submaintab_", list.getOpenStyle().getTargetKey());
        assertEquals(ShowType.MainNewTabPage, list.getOpenStyle().getShowType());
        // The given org entry is kept and isOpenNewTab true is added beside it.
        assertEquals(Map.of("isOpenNewTab", true, "org", 1L), list.getCustomParams());

        BillShowParameter bill = BillFormUtil.assembleShowBillFormParam("pur_supuser", ShowType.Modal,
                OperationStatus.EDIT, 7L, null, null);
        assertEquals(7L, bill.getPkId());
        assertEquals(BillOperationStatus.EDIT, bill.getBillStatus());
        assertEquals(BillOperationStatus.VIEW, BillFormUtil.assembleShowBillFormParam("pur_supuser", ShowType.Modal,
                OperationStatus.VIEW, 7L, null, null).getBillStatus());

        // Zero ids fail, two ids fail with the single-row message, and one id gives a map holding
        // only succed "true".
        assertEquals("false", BillFormUtil.verifyUniqueColl(new Object[0]).get("succed"));
        assertEquals("只能选中一条数据操作", BillFormUtil.verifyUniqueColl(new Object[] {1, 2}).get("message"));
        assertEquals(Map.of("succed", "true"), BillFormUtil.verifyUniqueColl(new Object[] {1}));
    }
}
