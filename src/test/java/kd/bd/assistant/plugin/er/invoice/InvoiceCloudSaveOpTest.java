/*
 * Checks that saving an invoice cloud configuration requires the org, client and access
 * identifiers unless the er_stdconfig key invoicecloud.invoicecloudxh is stored as "true".
 */
package kd.bd.assistant.plugin.er.invoice;

import static kd.host.TestData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.host.Operations;
import kd.host.TestData;

class InvoiceCloudSaveOpTest {
    private static final String ENTITY = "er_invoicecloudcfg";

    private static List<String> save(DynamicObject... rows) {
        return TestData.messages(Operations.run(ENTITY, "save", rows, null));
    }

    @Test
    void clientIdsAreRequiredUnlessTheXhCloudIsOn() {
        TestData.reset();
        Operations.bind(ENTITY, "save", InvoiceCloudSaveOp.class.getName());
        DynamicObject config = TestData.save("er_stdconfig", "key", "invoicecloud.invoicecloudxh", "value", "false");
        DynamicObject full = row(ENTITY, "client_id", "ORG1", "clients", "C1", "clientkey", "K1");
        // A clients value of a single space counts as missing, so from the pair only blank is
        // refused, and it gets one message for all three fields.
        DynamicObject blank = row(ENTITY, "client_id", "ORG1", "clients", " ", "clientkey", "K1");
        assertEquals(List.of("请录入发票云“组织标识”、“客户端标识”、“接入标识”。"), save(full, blank));
        // Once the stored value is "true", a row that has only client_id saves with no message.
        config.set("value", "true");
        TestData.save(config);
        assertEquals(List.of(), save(row(ENTITY, "client_id", "ORG1")));
    }
}
