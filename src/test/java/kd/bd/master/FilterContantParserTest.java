/*
 * Checks the customer and supplier filter-constant parsers against sm_order data. Each order gets
 * one entry that references a customer or a supplier. parse turns an entry field path into a
 * QFilter, and orders loads the order numbers that filter matches. The expected results imply that
 * the current user after reset has id 10, the salerid of C1 and the purchaserid of S1.
 */
package kd.bd.master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterContantParserArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.host.TestData;

class FilterContantParserTest {

    private DynamicObject org;

    @BeforeEach
    void setUp() {
        org = TestData.resetWithRoot();
    }

    /**
     * Saves one order whose single entryentity row points the given field at partner.
     */
    private static void order(String number, String field, DynamicObject partner) {
        SaveServiceHelper.save(new DynamicObject[] {
            TestData.withEntry(TestData.row("sm_order", "number", number), "entryentity", field, partner)});
    }

    private static List<String> orders(QFilter filter) {
        // Sorts the numbers so the comparison does not depend on load order.
        return Arrays.stream(BusinessDataServiceHelper.load("sm_order", "number", filter.toArray()))
                .map(o -> o.getString("number")).sorted().collect(Collectors.toList());
    }

    @Test
    void myCustomersAndMySuppliersAreTheCurrentUsersOwn() {
        // Only C1 and S1 belong to user 10. C2 and S2 carry other user ids, so orders O2 and O4
        // must stay out.
        DynamicObject mine = TestData.save("bd_customer", "number", "C1", "salerid", 10L, "createorg", org);
        DynamicObject other = TestData.save("bd_customer", "number", "C2", "salerid", 11L, "createorg", org);
        DynamicObject mySup = TestData.save("bd_supplier", "number", "S1", "purchaserid", 10L, "createorg", org);
        DynamicObject otherSup = TestData.save("bd_supplier", "number", "S2", "purchaserid", 12L, "createorg", org);
        order("O1", "customer", mine);
        order("O2", "customer", other);
        order("O3", "supplier", mySup);
        order("O4", "supplier", otherSup);
        FilterContantParserArgs onCustomer = new FilterContantParserArgs("entryentity.customer.name",
                EntityMetadataCache.getDataEntityType("sm_order"));
        FilterContantParserArgs onSupplier = new FilterContantParserArgs("entryentity.supplier.name",
                EntityMetadataCache.getDataEntityType("sm_order"));

        // Given a path ending in name, the parser still filters on the referenced id.
        QFilter myCustomers = new CustomerFilterContantParser().parse(onCustomer);
        assertEquals("entryentity.customer.id", myCustomers.getProperty());
        assertEquals(List.of("O1"), orders(myCustomers));
        assertEquals(List.of("O3"), orders(new SupplierFilterContantParser().parse(onSupplier)));

        // A field that refers to another base data gives the empty filter.
        assertSame(CustomerFilterContantParser.EMPTY, new CustomerFilterContantParser().parse(onSupplier));
        // No customer of the user: nothing matches.
        RequestContext.get().setCurrUserId(99L);
        assertSame(CustomerFilterContantParser.EMPTY, new CustomerFilterContantParser().parse(onCustomer));
        assertEquals(List.of(), orders(CustomerFilterContantParser.EMPTY));
    }
}
