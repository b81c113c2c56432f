/*
 * Checks DrpCustomerValidator, bound to both save and delete of drp_channelperson. On save, a row
 * with type ",2,4," and an audited ("C"), enabled channel passes, while other type values or a
 * submitted ("B") channel are refused. On delete, enabled rows are refused and stay stored, while
 * disabled ones are removed.
 */
package kd.bd.pbd.validator;

import static kd.host.TestData.messages;
import static kd.host.TestData.row;
import static kd.host.TestData.run;
import static kd.host.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.host.Operations;
import kd.host.TestData;

class DrpCustomerValidatorTest {

    private static final String ENTITY = "drp_channelperson";

    @BeforeEach
    void setUp() {
        TestData.reset();
        // The same validator class is bound to both operations, so it must tell the two apart.
        Operations.bind(ENTITY, "save", DrpCustomerValidator.class.getName());
        Operations.bind(ENTITY, "delete", DrpCustomerValidator.class.getName());
    }

    @Test
    void saveNeedsCustomerOrDealerTypesAndAnAuditedEnabledChannel() {
        DynamicObject audited = save("mdr_customer", "status", "C", "enable", "1");
        DynamicObject submitted = save("mdr_customer", "status", "B", "enable", "1");
        DynamicObject good = row(ENTITY, "type", ",2,4,", "customerinfo", audited);
        // Three rows in one batch: good, type "1,3" with the audited channel, and type "2" with
        // the submitted channel.
        OperationResult result = run("save", ENTITY, good, row(ENTITY, "type", "1,3", "customerinfo", audited),
                row(ENTITY, "type", "2", "customerinfo", submitted));

        // Only the row with the comma-wrapped type and the audited channel is saved. The other two
        // rows account for two type messages and one channel message.
        assertEquals(List.of(good.getPkValue()), result.getSuccessPkIds());
        String type = "渠道人员的类型必须为：客户-2 或 经销商-4。\n";
        assertEquals(List.of(type, type, "渠道人员所属渠道，必须是审核且可用状态的数据。\n"), messages(result));
    }

    @Test
    void enabledRowsCannotBeDeleted() {
        // off is stored with enable "0" and on with enable "1". Both are deleted together below.
        DynamicObject off = save(ENTITY, "type", "2", "enable", "0");
        DynamicObject on = save(ENTITY, "type", "2", "enable", "1");
        OperationResult result = run("delete", ENTITY, off, on);

        // The message counts rows by batch position, so "row 2" is on, the second object passed.
        assertEquals(List.of("第2行数据启用状态，不允许删除。"), messages(result));
        // off was deleted and on was kept, so on's id is the only one left.
        assertEquals(List.of(on.getPkValue()), QueryServiceHelper.query(ENTITY, "id", null).stream()
                .map(r -> r.get("id")).toList());
    }
}
