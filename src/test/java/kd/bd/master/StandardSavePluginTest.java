/*
 * Calls two save plugins directly instead of through an operation, then reloads what was stored.
 * orgPermChangeCheck on the customer plugin moves records to another create org and returns a
 * message for each record it refuses. handleModify on the supplier plugin rewrites a copied
 * supplier so that its links point at itself.
 */
package kd.bd.master;

import static kd.host.TestData.save;
import static kd.host.TestData.withEntry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.host.Operations;
import kd.host.TestData;

class StandardSavePluginTest {

    @Test
    void createOrgChangeResavesAndReportsRefusals() {
        TestData.resetWithRoot();
        TestData.masterParams(Map.of("enablepartner", true));
        DynamicObject org = save("bos_org", "number", "O1", "enable", "1");
        DynamicObject next = save("bos_org", "number", "O2", "enable", "1");
        TestData.ctrlView(new String[] {"bd_customer"}, org, next);
        // The NORMAL customer status is stored under a fixed id; customer saves in these tests
        // expect this id as their default status.
        save("bd_customerstatus", "id", 1122390034075371520L, "number", "NORMAL");
        // The bound save plugin is what refuses the bad customer when its create org is changed.
        Operations.bind("bd_customer", "save", CustomerSavePlugin.class.getName());
        DynamicObject good = save("bd_customer", "number", "C1", "name", "Good", "createorg", org, "org", org);
        // The second save(bad) stores the two default bank entries, so the record already breaks
        // the bank rule when the org change is attempted.
        DynamicObject bad = withEntry(withEntry(save("bd_customer", "number", "C2", "name", "Bad", "createorg", org), "entry_bank",
                "isdefault_bank", true), "entry_bank", "isdefault_bank", true);
        save(bad);

        // The returned map holds only refused ids. The good customer has no entry.
        Map<Long, String> messages = new CustomerStandardSavePlugin().orgPermChangeCheck(
                List.of(good.getLong("id"), bad.getLong("id")), next);

        assertEquals(Map.of(bad.getLong("id"), "银行信息中必须有且只能有一条默认的分录。"), messages);
        // The good customer now has O2 as its create org, and the refused one keeps O1.
        assertEquals(next.getLong("id"), BusinessDataServiceHelper.loadSingle(good.getPkValue(), "bd_customer").getLong("createorg_id"));
        assertEquals(org.getLong("id"), BusinessDataServiceHelper.loadSingle(bad.getPkValue(), "bd_customer").getLong("createorg_id"));
    }

    @Test
    void copiedSupplierPointsAtItselfAndKeepsGroups() {
        TestData.resetWithRoot();
        DynamicObject master = save("bd_supplier", "number", "S1", "name", "Master");
        DynamicObject address = save("bd_address", "number", "A1");
        DynamicObject standard = save("bd_suppliergroupstandard", "number", "JBFLBZ");
        DynamicObject group = save("bd_suppliergroup", "number", "G1", "standard", standard);
        save("bd_suppliergroupdetail", "supplier", master, "group", group, "standard", standard);
        // The copy shares S1's number, records S1 as its masterid, points its invoice and delivery
        // suppliers at S1, and carries a contact linked to an address.
        DynamicObject copy = withEntry(save("bd_supplier", "number", "S1", "name", "Master", "masterid", master.getLong("id"),
                "invoicesupplierid", master, "deliversupplierid", master), "entry_linkman", "associatedaddress", address);
        save(copy);

        // handleModify returns true for this copy.
        assertTrue(new SupplierStandardSavePlugin().handleModify(copy));

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(copy.getPkValue(), "bd_supplier");
        assertEquals(copy.getLong("id"), stored.getLong("invoicesupplierid_id"));
        assertEquals(copy.getLong("id"), stored.getLong("deliversupplierid_id"));
        // The contact's associated address is cleared rather than carried over from the copy.
        assertNull(stored.getDynamicObjectCollection("entry_linkman").get(0).getDynamicObject("associatedaddress"));
        // The copy gets its own group detail with the same group as the master.
        assertEquals(group.getLong("id"), QueryServiceHelper.queryOne("bd_suppliergroupdetail", "group.id",
                new QFilter[] {new QFilter("supplier", "=", copy.getPkValue())}).getLong("group.id"));
    }
}
