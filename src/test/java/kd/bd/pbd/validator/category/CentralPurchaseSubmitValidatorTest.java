/*
 * Checks the submit validator of pbd_centralpurchase. A bill needs purchase-org entries, a process
 * category (biztype) may appear only once, a "0" row cannot sit beside a "2" row, and an entry's
 * org scheme must agree with the bill. Setting the customValidator option to "true" lets repeats
 * and the "0"/"2" conflict pass.
 */
package kd.bd.pbd.validator.category;

import static kd.host.TestData.row;
import static kd.host.TestData.save;
import static kd.host.TestData.withEntry;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.host.Operations;
import kd.host.TestData;

class CentralPurchaseSubmitValidatorTest {

    private static final String ENTITY = "pbd_centralpurchase";

    @BeforeEach
    void setUp() {
        TestData.reset();
        Operations.bind(ENTITY, "submit", CentralPurchaseSubmitValidator.class.getName());
    }

    /**
     * Builds an unsaved bill of the given classtype with one entryentity row per biztype. Passing
     * no biztypes leaves the bill without entries.
     */
    private static DynamicObject bill(String classtype, String... biztypes) {
        DynamicObject bill = row(ENTITY, "classtype", classtype);
        for (String biztype : biztypes) {
            withEntry(bill, "entryentity", "biztype", biztype);
        }
        return bill;
    }

    /**
     * Calls executeOperate directly so the caller's option reaches the validator.
     */
    private static List<String> submit(OperateOption option, DynamicObject... bills) {
        return TestData.messages(OperationServiceHelper.executeOperate("submit", ENTITY, bills, option));
    }

    @Test
    void processCategoriesMustBeUniqueWithoutConflictAndMatchTheOrgScheme() {
        // The entry's biztype is "1" while its scheme's biztype is "2", and this bill gets the
        // mismatch message.
        DynamicObject scheme = save("pbd_orgscheme", "biztype", "2");
        DynamicObject mismatch = bill("2", "1");
        mismatch.getDynamicObjectCollection("entryentity").get(0).set("orgsch", scheme);

        // Five bills give four messages, in bill order: no entries, "1" repeated, "0" beside "2",
        // and the scheme mismatch. The last bill, with one "1" and one "2", passes.
        assertEquals(List.of("请维护采购组织分录。", "流程分类为“寻源”的数据存在多行，请修改。",
                "流程分类“不限”与流程分类“寻源/采购执行”的采购组织方案值，存在冲突，请修改。",
                "采购组织方案对应的流程分类与当前单据流程分类不一致，请修改。"),
                submit(OperateOption.create(), bill("1"), bill("1", "1", "2", "1"), bill("2", "0", "2"), mismatch,
                        bill("1", "1", "2")));
    }

    @Test
    void customValidatorOptionAllowsRepeatsAndConflicts() {
        OperateOption option = OperateOption.create();
        // The option value is the string "true".
        option.setVariableValue("customValidator", "true");
        // The repeated "1" and the "0" beside "2" both pass under the option.
        assertEquals(List.of(), submit(option, bill("1", "1", "1"), bill("2", "0", "2")));
    }
}
