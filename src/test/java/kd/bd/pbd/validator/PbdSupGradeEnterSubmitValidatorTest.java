/*
 * Checks the submit validator of bd_suppliergrade_enter. It refuses a bill whose category row
 * repeats one on a stored status "B" bill, one on another bill in the same batch, or one earlier
 * in the same bill. Every bill uses org O1, supplier S1 and billno "SG", so only status and
 * categories vary.
 */
package kd.bd.pbd.validator;

import static kd.host.TestData.row;
import static kd.host.TestData.save;
import static kd.host.TestData.withEntry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.host.Operations;
import kd.host.TestData;

class PbdSupGradeEnterSubmitValidatorTest {

    /**
     * The single message expected for each refused bill.
     */
    private static final String MSG = "评估组织和供应商存在相同的品类行，请处理。";

    private DynamicObject org;
    private DynamicObject supplier;
    private DynamicObject cat1;
    private DynamicObject cat2;

    @BeforeEach
    void setUp() {
        TestData.reset();
        Operations.bind("bd_suppliergrade_enter", "submit", PbdSupGradeEnterSubmitValidator.class.getName());
        org = save("bos_org", "number", "O1");
        supplier = save("bd_supplier", "number", "S1");
        cat1 = save("bd_materialgroup", "number", "C1");
        cat2 = save("bd_materialgroup", "number", "C2");
    }

    /**
     * Builds an unsaved bill with one entryentity row per category, in the given order. Passing a
     * category twice repeats the row.
     */
    private DynamicObject bill(String status, DynamicObject... categories) {
        DynamicObject bill = row("bd_suppliergrade_enter", "billno", "SG", "org", org, "bdsupplier", supplier,
                "billstatus", status);
        for (DynamicObject category : categories) {
            withEntry(bill, "entryentity", "category", category);
        }
        return bill;
    }

    /**
     * Submits all bills in one batch, so they are checked against each other as well as against
     * stored bills.
     */
    private OperationResult submit(DynamicObject... bills) {
        return TestData.run("submit", "bd_suppliergrade_enter", bills);
    }

    @Test
    void submitRefusesACategoryOfASubmittedBill() {
        // The stored bill holds cat1 with status "B". The bills submitted below all have status
        // "A".
        SaveServiceHelper.save(new DynamicObject[] {bill("B", cat1)});
        OperationResult ok = submit(bill("A", cat2));
        // cat2 alone passes. Adding cat1 clashes with the stored bill.
        OperationResult refused = submit(bill("A", cat2, cat1));

        assertEquals(1, ok.getSuccessPkIds().size());
        assertFalse(refused.isSuccess());
        assertEquals(List.of(MSG), TestData.messages(refused));
    }

    @Test
    void repeatsInTheBatchOrTheBillAreRefusedOncePerBill() {
        // The second bill repeats cat1 within itself and against the first bill, and the third
        // repeats cat2 within itself. With 1 success and 2 errors, a bill with several clashes
        // still yields one message.
        OperationResult result = submit(bill("A", cat1), bill("A", cat1, cat1), bill("A", cat2, cat2));
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals(2, result.getAllErrorOrValidateInfo().size());
    }
}
