/*
 * Runs several upgrade services against tables on the sys route and checks the rows they leave:
 * internal company ids merged between the customer and supplier tables and their _b tables in both
 * directions, preset expense items inserted, a licence check that fails, and invoice types left
 * alone when the target already has rows. clean() clears the memory store and empties every table
 * the tests touch before each test. rows() turns each result row into pipe-joined values, which is
 * the form all expected strings take.
 */
package kd.bd.master.mservice.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.service.upgrade.UpgradeResult;
import kd.host.TestData;

class KdUpgradeServicesTest {
    /**
     * Every statement and query in these tests goes through this one route.
     */
    private static final DBRoute SYS = DBRoute.of("sys");

    @BeforeEach
    void clean() {
        MemoryStore.clear();
        for (String t : new String[] {"t_bd_customer", "t_bd_customer_b", "t_bd_supplier", "t_bd_supplier_b", "T_ER_EXPENSEITEM",
            "T_ER_EXPENSEITEM_L", "T_ER_INVOICETYPE", "T_ER_INVOICETYPE_L"}) {
            DB.execute(SYS, "delete from " + t);
        }
    }

    /**
     * Each row comes back as one string with its columns joined by "|", for example "1|500".
     */
    private static List<String> rows(String sql) {
        return TestData.sqlRows(SYS, sql);
    }

    /**
     * Each partner has a non-zero id in only one of its two tables: customer 1 has 500 in the _b
     * table, customer 2 has 7 in the main table, and suppliers 3 and 4 have 600 and 8 the same
     * way.
     */
    private static void partners() {
        DB.execute(SYS, "insert into t_bd_customer (fid, finternalcompanyid) values (1, 0), (2, 7)");
        DB.execute(SYS, "insert into t_bd_customer_b (fid, finternalcompanyid) values (1, 500), (2, 0)");
        DB.execute(SYS, "insert into t_bd_supplier (fid, finternalcompanyid) values (3, 0), (4, 8)");
        DB.execute(SYS, "insert into t_bd_supplier_b (fid, finternalcompanyid) values (3, 600), (4, 0)");
    }

    @Test
    void internalCompanyIdsAreCopiedFromTheBTables() {
        partners();
        // Traced: customer 1 takes 500 from the _b table, while customer 2 keeps 7 instead of
        // being overwritten by the _b table's 0.
        assertTrue(new InternalCompanyidUpgradeService().beforeExecuteSqlWithResult("1", "1", "sys", "x.sql").isSuccess());
        assertEquals(List.of("1|500", "2|7"), rows("select fid, finternalcompanyid from t_bd_customer order by fid"));
        assertEquals(List.of("3|600", "4|8"), rows("select fid, finternalcompanyid from t_bd_supplier order by fid"));
    }

    @Test
    void internalCompanyIdsAreCopiedIntoTheBTables() {
        partners();
        // The reverse copy gives the same merged result: customer 2's _b row takes 7, and customer
        // 1 keeps 500.
        assertTrue(new InternalCompanyidBUpgradeService().beforeExecuteSqlWithResult("1", "1", "sys", "x.sql").isSuccess());
        assertEquals(List.of("1|500", "2|7"), rows("select fid, finternalcompanyid from t_bd_customer_b order by fid"));
        assertEquals(List.of("3|600", "4|8"), rows("select fid, finternalcompanyid from t_bd_supplier_b order by fid"));
    }

    @Test
    void presetExpenseItemsAreInsertedOnlyWhenNoOtherItemExists() {
        // Root org whose primary key every inserted item is expected to carry as forgid.
        DynamicObject root = TestData.save("bos_org", "parent", 0L);
        // An item with id 100007 already exists, yet the insert still happens, so this item does
        // not block it.
        TestData.save("er_expenseitemedit", "id", 100007L);
        assertTrue(new InsertYXKExpenseitemServiceImpl().afterExecuteSqlWithResult("1", "1", "sys", "x.sql").isSuccess());
        List<String> items = rows("select fnumber, fstatus, fctrlstrategy, forgid from T_ER_EXPENSEITEM order by fnumber");
        // 22 items are expected, FYXM0001 to FYXM0022, each with status C and control strategy 5,
        // and each with one zh_CN row in the _L table.
        assertEquals(22, items.size());
        assertEquals("FYXM0001|C|5|" + root.getPkValue(), items.get(0));
        assertEquals("FYXM0022|C|5|" + root.getPkValue(), items.get(21));
        assertEquals(List.of("22|22"), rows("select count(*), count(distinct fid) from T_ER_EXPENSEITEM_L where flocaleid = 'zh_CN'"));

        DB.execute(SYS, "delete from T_ER_EXPENSEITEM");
        // This time an item with a generated id exists, so a rerun on the emptied table is
        // expected to insert nothing.
        TestData.save("er_expenseitemedit");
        new InsertYXKExpenseitemServiceImpl().afterExecuteSqlWithResult("1", "1", "sys", "x.sql");
        assertEquals(List.of("0"), rows("select count(*) from T_ER_EXPENSEITEM"));
    }

    @Test
    void licenceGrayControlReportsTheRefusal() {
        UpgradeResult result = new TaxcLicenseGrayServiceImpl().afterExecuteSqlWithResult("1", "1", "sys", "x.sql");
        assertFalse(result.isSuccess());
        // The failure is reported in the result, and its error info names ILicenseGrayService.
        assertTrue(result.getErrorInfo().contains("ILicenseGrayService"));
    }

    @Test
    void invoiceTypesAreNotCopiedOverAFilledTarget() {
        // The target already holds IT01 and its zh_CN name; the service must report success while
        // leaving both rows exactly as inserted.
        DB.execute(SYS, "insert into T_ER_INVOICETYPE (fid, fnumber, fstatus, fenable, fjs) values (1, 'IT01', 'C', '1', 'x')");
        DB.execute(SYS, "insert into T_ER_INVOICETYPE_L (fpkid, fid, fname, flocaleid) values ('P1', 1, '增值税发票', 'zh_CN')");
        Map<String, Object> result = new InvoiceTypeUpgradeServiceImpl().afterExecuteSql("1", "1", "sys", "x.sql");
        assertEquals(true, result.get("success"));
        assertEquals(List.of("1|IT01|C|1|x"), rows("select fid, fnumber, fstatus, fenable, fjs from T_ER_INVOICETYPE"));
        assertEquals(List.of("P1|1|增值税发票"), rows("select fpkid, fid, fname from T_ER_INVOICETYPE_L"));
    }
}
