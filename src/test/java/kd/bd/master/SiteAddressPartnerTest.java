/*
 * Tests the site, address and business-partner validators. Each test binds one validator class to
 * save or delete, runs it on a batch and checks the zero-based row messages from byRow, and for
 * deletes also counts the records left. setUp resets the data to a root and one org, O1.
 */
package kd.bd.master;

import static kd.host.TestData.byRow;
import static kd.host.TestData.row;
import static kd.host.TestData.save;
import static kd.host.TestData.withEntry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.master.validator.AddressDeleteOpValidator;
import kd.bd.master.validator.BizPartnerDelValidator;
import kd.bd.master.validator.SiteValidator;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.host.Operations;
import kd.host.TestData;

class SiteAddressPartnerTest {
    private DynamicObject org;

    @BeforeEach
    void setUp() {
        TestData.resetWithRoot();
        org = save("bos_org", "number", "O1");
    }

    @Test
    void supplierSiteNeedsSupplierUniqueNameAndOneDefaultBank() {
        Operations.bind("bd_suppliersite", "save", SiteValidator.class.getName());
        DynamicObject supplier = save("bd_supplier", "number", "S1");
        // A stored site P1 named Dock under supplier S1 is what rows 0 and 3 are compared with.
        save("bd_suppliersite", "number", "P1", "name", "Dock", "createorg", org, "useorg", org, "supplier", supplier);
        DynamicObject banks = row("bd_suppliersite", "number", "P3", "name", "Gate", "createorg", org, "useorg", org, "supplier", supplier);
        // Two entries both flagged as the default bank break the rule that exactly one bank entry
        // is the default.
        withEntry(withEntry(banks, "entry_bank", "isdefault_bank", true), "entry_bank", "isdefault_bank", true);

        // Rows: P1 repeats the stored number and name; P2 has no supplier; banks has two default
        // banks; P4 reuses the name Dock under a new number and passes.
        Map<Integer, List<String>> rows = byRow(Operations.run("bd_suppliersite", "save", new DynamicObject[] {
            row("bd_suppliersite", "number", "P1", "name", "Dock", "createorg", org, "useorg", org, "supplier", supplier),
            row("bd_suppliersite", "number", "P2", "name", "Yard", "createorg", org),
            banks, row("bd_suppliersite", "number", "P4", "name", "Dock", "createorg", org, "useorg", org, "supplier", supplier)}, null));

        assertEquals(List.of("同一数据下已存在相同编码名称的地点。"), rows.get(0));
        assertEquals(List.of("供应商地点绑定的供应商数据不存在。"), rows.get(1));
        assertEquals(List.of("银行信息中必须有且只能有一条默认的分录。"), rows.get(2));
        // Three keyed rows confirms that P4 passed, so a name repeated under a different number is
        // not refused.
        assertEquals(3, rows.size());
    }

    @Test
    void addressNumberAndDefaultAreUniquePerPartner() {
        Operations.bind("bd_address", "save", SiteValidator.class.getName());
        save("bd_address", "number", "A1", "supplierid", 7L, "issupplieradd", true, "default", true);
        // Supplier 7 and customer 8 each already have one default address.
        save("bd_address", "number", "B1", "customerid", 8L, "iscustomeradd", true, "default", true);

        // Row 0 repeats number A1 for supplier 7. Rows 1 and 2 add a second default for the same
        // partner. Row 3 uses A1 under supplier 9 and passes.
        Map<Integer, List<String>> rows = byRow(Operations.run("bd_address", "save", new DynamicObject[] {
            row("bd_address", "number", "A1", "supplierid", 7L, "issupplieradd", true),
            row("bd_address", "number", "A2", "supplierid", 7L, "issupplieradd", true, "default", true),
            row("bd_address", "number", "B2", "customerid", 8L, "iscustomeradd", true, "default", true),
            row("bd_address", "number", "A1", "supplierid", 9L, "issupplieradd", true, "default", true)}, null));

        assertEquals(List.of("同一数据下已存在相同编码的地址。"), rows.get(0));
        assertEquals(List.of("同一个供应商下的地址中只允许指定一个默认地址。"), rows.get(1));
        assertEquals(List.of("同一个客户下的地址中只允许指定一个默认地址。"), rows.get(2));
        assertEquals(3, rows.size());
    }

    @Test
    void customerDeliveryAddressIsDeletedOnlyWithoutCheck() {
        Operations.bind("bd_address", "delete", AddressDeleteOpValidator.class.getName());
        // Only the delivery address is refused. The plain customer address is deleted, which
        // leaves one record.
        DynamicObject delivery = save("bd_address", "number", "A1", "iscustomeradd", true, "isdeliveryaddress", true);
        DynamicObject plain = save("bd_address", "number", "A2", "iscustomeradd", true);

        Map<Integer, List<String>> rows = byRow(Operations.run("bd_address", "delete", new DynamicObject[] {delivery, plain}, null));
        assertEquals(List.of("数据来源为全渠道云，请在“全渠道云>渠道客户中心>渠道信息>渠道收货地址”中进行删除。"), rows.get(0));
        assertEquals(1, QueryServiceHelper.query("bd_address", "id", null).size());

        OperateOption noCheck = OperateOption.create();
        // With ischeck set to "false" the validator lets the delivery address be deleted, and the
        // table ends empty.
        noCheck.setVariableValue("ischeck", "false");
        assertTrue(Operations.run("bd_address", "delete", new DynamicObject[] {delivery}, noCheck).isSuccess());
        assertEquals(0, QueryServiceHelper.query("bd_address", "id", null).size());
    }

    @Test
    void partnerUsedBySupplierOrCustomerIsKept() {
        Operations.bind("bd_bizpartner", "delete", BizPartnerDelValidator.class.getName());
        DynamicObject bySupplier = save("bd_bizpartner", "number", "B1");
        DynamicObject byCustomer = save("bd_bizpartner", "number", "B2");
        DynamicObject free = save("bd_bizpartner", "number", "B3");
        // B1 is referenced by a supplier and B2 by a customer. B3 has no references and is the
        // only one deleted.
        save("bd_supplier", "number", "S1", "bizpartner", bySupplier);
        save("bd_customer", "number", "C1", "bizpartner", byCustomer);

        Map<Integer, List<String>> rows = byRow(Operations.run("bd_bizpartner", "delete", new DynamicObject[] {bySupplier, byCustomer, free}, null));

        assertEquals(List.of("商务伙伴被供应商引用，不允许删除。"), rows.get(0));
        assertEquals(List.of("商务伙伴被客户引用，不允许删除。"), rows.get(1));
        assertEquals(2, QueryServiceHelper.query("bd_bizpartner", "id", null).size());
    }
}
