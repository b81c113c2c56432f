/*
 * Runs the supplier and customer save plugins end to end through bound save operations. It checks
 * both the refusal messages per row and what gets written: defaults, self-references, business
 * partners and group details. setUp turns on enablepartner, puts org O1 in the control view of
 * both entities, stores the NORMAL statuses and the JBFLBZ standard under fixed ids, and creates
 * group G1 under that standard. supplier builds an unsaved supplier in O1 and G1 with one default
 * contact and one default bank account padded with spaces; each test adjusts that valid row to
 * break one rule.
 */
package kd.bd.master;

import static kd.host.TestData.byRow;
import static kd.host.TestData.messages;
import static kd.host.TestData.row;
import static kd.host.TestData.save;
import static kd.host.TestData.withEntry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.host.Operations;
import kd.host.TestData;

class SupplierSavePluginTest {
    private DynamicObject org;
    private DynamicObject group;

    @BeforeEach
    void setUp() {
        TestData.resetWithRoot();
        TestData.masterParams(Map.of("enablepartner", true));
        org = save("bos_org", "number", "O1", "name", "Org 1", "enable", "1");
        TestData.ctrlView(new String[] {"bd_supplier", "bd_customer"}, org);
        // These fixed ids are what the saved records are later expected to carry as status and
        // standard ids.
        save("bd_supplierstatus", "id", 880835462149703680L, "number", "NORMAL");
        save("bd_customerstatus", "id", 1122390034075371520L, "number", "NORMAL");
        DynamicObject standard = save("bd_suppliergroupstandard", "id", 716529547008326656L, "number", "JBFLBZ", "enable", "1");
        group = save("bd_suppliergroup", "number", "G1", "standard", standard, "createorg", org);
        Operations.bind("bd_supplier", "save", SupplierSavePlugin.class.getName());
        Operations.bind("bd_customer", "save", CustomerSavePlugin.class.getName());
    }

    private DynamicObject supplier(String number, String name) {
        DynamicObject s = row("bd_supplier", "number", number, "name", name, "createorg", org, "type", "1",
                "bizfunction", ",1,2,3,4,", "group", group);
        withEntry(s, "entry_linkman", "contactperson", "Li", "isdefault_linkman", true);
        // The account " 6222 " has a leading and a trailing space, and the saved value is "6222".
        return withEntry(s, "entry_bank", "bankaccount", " 6222 ", "isdefault_bank", true);
    }

    @Test
    void savedSupplierGetsDefaultsPartnerAndGroupDetail() {
        DynamicObject company = save("bos_org", "number", "IC");
        DynamicObject acme = supplier("S001", "Acme");
        acme.set("id", 5001L);
        acme.set("internal_company", company);
        // A row with internal company 0 is written first for id 5001, so reading the company id
        // back shows that the save updated this row.
        DB.execute(DBRoute.basedata, "merge into t_bd_supplier_b (fid, finternalcompanyid) values (?, ?)", new Object[] {5001L, 0L});
        OperationResult result = Operations.run("bd_supplier", "save", new DynamicObject[] {acme}, null);

        assertTrue(result.isSuccess(), messages(result).toString());
        // The query yields 0 when no row exists, which would fail the comparison.
        assertEquals(company.getLong("id"), (long) DB.query(DBRoute.basedata, "select finternalcompanyid from t_bd_supplier_b where fid = ?",
                new Object[] {5001L}, rs -> rs.next() ? rs.getLong(1) : 0L));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("bd_supplier", new QFilter[] {new QFilter("number", "=", "S001")});
        long id = saved.getLong("id");
        // A new supplier is its own master and its own invoice and delivery supplier, and gets
        // status A.
        assertEquals(id, saved.getLong("masterid"));
        assertEquals("A", saved.getString("status"));
        assertEquals(880835462149703680L, saved.getLong("supplier_status_id"));
        assertEquals(id, saved.getLong("invoicesupplierid_id"));
        assertEquals(id, saved.getLong("deliversupplierid_id"));
        // chkisinternalcompany ends up true because an internal company was set.
        assertTrue(saved.getBoolean("chkisinternalcompany"));
        assertEquals("6222", saved.getDynamicObjectCollection("entry_bank").get(0).getString("bankaccount"));
        // queryOne without a filter relies on this save having created the only business partner.
        DynamicObject partner = QueryServiceHelper.queryOne("bd_bizpartner", "id,name,partnerrole", null);
        assertEquals("Acme", partner.getString("name"));
        assertEquals(partner.getLong("id"), saved.getLong("bizpartner_id"));
        DynamicObject detail = QueryServiceHelper.queryOne("bd_suppliergroupdetail", "supplier.id,group.id,standard.id", null);
        assertEquals(id, detail.getLong("supplier.id"));
        assertEquals(group.getLong("id"), detail.getLong("group.id"));
        assertEquals(716529547008326656L, detail.getLong("standard.id"));
    }

    @Test
    void savedCustomerGetsStatusAndSelfReferences() {
        DynamicObject c = row("bd_customer", "number", "C001", "name", "Buyer", "createorg", org, "type", "1",
                "bizfunction", ",1,2,3,4,");
        OperationResult result = Operations.run("bd_customer", "save", new DynamicObject[] {c}, null);

        assertTrue(result.isSuccess(), messages(result).toString());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("bd_customer", new QFilter[] {new QFilter("number", "=", "C001")});
        assertEquals(1122390034075371520L, saved.getLong("customerstatus_id"));
        // The customer's payment customer is set to the customer itself.
        assertEquals(saved.getLong("id"), saved.getLong("paymentcustomerid_id"));
        assertTrue(QueryServiceHelper.exists("bd_bizpartner", new QFilter[] {new QFilter("name", "=", "Buyer")}));
    }

    @Test
    void eachSupplierRuleRefusesWithItsMessage() {
        save("bd_supplier", "number", "S001", "name", "Acme", "createorg", org, "type", "1");
        // A stored individual, type "4", named Wang with id number ID9 is what row 6 duplicates.
        save("bd_supplier", "number", "P001", "name", "Wang", "createorg", org, "type", "4", "idno", "ID9");
        DynamicObject twoDefaults = withEntry(supplier("S002", "B"), "entry_linkman", "contactperson", "Zhao", "isdefault_linkman", true);
        DynamicObject noCompany = supplier("S003", "C");
        noCompany.set("chkisinternalcompany", true);
        DynamicObject tax = withEntry(supplier("S004", "D"), "entry_tax", "taxcertificate", null);
        DynamicObject person = supplier("S005", "E");
        person.set("type", "4");
        DynamicObject samePerson = supplier("S006", "wang");
        samePerson.set("type", "4");
        samePerson.set("idno", "id9");

        // Trace: 0 repeats S001; 1 has two default contacts; 2 is internal with no company; 3 has
        // a tax entry without a certificate; 4 is type 4 without idno; 5 differs from Acme only in
        // case; 6 is wang/id9; 7 has no create org.
        OperationResult result = Operations.run("bd_supplier", "save", new DynamicObject[] {supplier("S001", "X"),
            twoDefaults, noCompany, tax, person, supplier("S007", "ACME"), samePerson, row("bd_supplier", "number", "S008", "name", "F")}, null);

        Map<Integer, List<String>> rows = byRow(result);
        assertEquals(List.of("同一创建组织，存在相同编码。"), rows.get(0));
        assertEquals(List.of("联系人信息中必须有且只能有一条默认的分录。"), rows.get(1));
        assertEquals(List.of("内部供应商属性开启时，供应商的内部业务单元属性需要维护。"), rows.get(2));
        assertEquals(List.of("请先维护税务注册地。"), rows.get(3));
        assertEquals(List.of("“身份证号”不能为空。"), rows.get(4));
        // ACME against Acme is refused, so the name comparison ignores case; row 6 shows the same
        // for the id number.
        assertEquals(List.of("同一创建组织，存在相同名称。"), rows.get(5));
        assertEquals(List.of("存在名称和身份证号相同的供应商，禁止保存。"), rows.get(6));
        assertEquals(List.of("创建组织不能为空。"), rows.get(7));
        // No row in the batch was saved; only the two stored suppliers remain.
        assertEquals(2, QueryServiceHelper.query("bd_supplier", "id", null).size());
    }

    @Test
    void internalCompanyMayServeOneSupplierAndCustomerRulesApply() {
        DynamicObject company = save("bos_org", "number", "IC", "name", "Inner");
        DynamicObject old = supplier("OLD", "O");
        old.set("internal_company", company);
        // OLD already uses the internal company when the next batch runs.
        assertTrue(Operations.run("bd_supplier", "save", new DynamicObject[] {old}, null).isSuccess());
        DynamicObject a = supplier("S010", "A");
        a.set("internal_company", company);
        DynamicObject b = supplier("S011", "B");
        b.set("internal_company", company);

        Map<Integer, List<String>> rows = byRow(Operations.run("bd_supplier", "save", new DynamicObject[] {a, b}, null));

        // Row 0 is refused against the stored OLD. Row 1 is refused against row 0 of the same
        // batch, named by its number S010.
        assertEquals(List.of("与供应商编码为OLD的内部业务单元重复。"), rows.get(0));
        assertEquals(List.of("导入文件中供应商编码为S010的内部业务单元重复。"), rows.get(1));
        DynamicObject c = withEntry(row("bd_customer", "number", "C1", "name", "N", "createorg", org), "entry_bank",
                "isdefault_bank", true);
        withEntry(c, "entry_bank", "isdefault_bank", true);
        assertEquals(List.of("银行信息中必须有且只能有一条默认的分录。"),
                byRow(Operations.run("bd_customer", "save", new DynamicObject[] {c}, null)).get(0));
    }

    @Test
    void resavingMovesTheGroupDetailAndAMissingGroupIsReported() {
        Operations.run("bd_supplier", "save", new DynamicObject[] {supplier("S001", "Acme")}, null);
        DynamicObject g2 = save("bd_suppliergroup", "number", "G2", "standard", group.get("standard"), "createorg", org);
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("bd_supplier", new QFilter[] {new QFilter("number", "=", "S001")});
        saved.set("group", g2);
        DynamicObject lost = supplier("S002", "Lost");
        lost.set("group_id", 999L);

        OperationResult result = Operations.run("bd_supplier", "save", new DynamicObject[] {saved, lost}, null);

        // Only the missing group id 999 produces a message. The resaved S001 goes through.
        assertEquals(List.of("分类（999）不存在。"), messages(result));
        DynamicObjectCollection details = QueryServiceHelper.query("bd_suppliergroupdetail", "supplier.id,group.id", null);
        // Resaving S001 with G2 leaves a single detail row that now points at G2 instead of a
        // second row.
        assertEquals(1, details.size());
        assertEquals(saved.getLong("id"), details.get(0).getLong("supplier.id"));
        assertEquals(g2.getLong("id"), details.get(0).getLong("group.id"));
    }

    @Test
    void switchedOffRuleLeafGroupAndGroupScope() {
        TestData.masterParams(Map.of("enablepartner", true, "enablegroupnew", true));
        // With this validator config disabled, the two default contacts are no longer refused. The
        // row is refused instead because G1 has the child G1A.
        save("bd_validatorcfg", "number", "sup_linkdefault_save", "enable", false);
        DynamicObject other = save("bos_org", "number", "O9", "enable", "1");
        // The group belongs to O9, which is outside O1's control view, so the scope check refuses
        // it.
        DynamicObject foreign = save("bd_suppliergroup", "number", "G9", "standard", group.get("standard"), "createorg", other);
        save("bd_suppliergroup", "number", "G1A", "standard", group.get("standard"), "createorg", org, "parent", group);
        DynamicObject twoDefaults = withEntry(supplier("S001", "A"), "entry_linkman", "contactperson", "Zhao", "isdefault_linkman", true);
        DynamicObject outside = supplier("S002", "B");
        outside.set("group", foreign);

        Map<Integer, List<String>> rows = byRow(Operations.run("bd_supplier", "save", new DynamicObject[] {twoDefaults, outside}, null));

        assertEquals(List.of("当前分类不是末级分类，禁止保存。"), rows.get(0));
        assertEquals(List.of("分类不在当前组织权限范围内。"), rows.get(1));
    }

    @Test
    void businessInfoFollowsToRecordsOfTheSamePartner() {
        TestData.masterParams(Map.of("enablepartner", true, "enablesyncbizinfo", true));
        // The partner starts with role ",1," and supplier S9 holds society credit code OLD.
        DynamicObject partner = save("bd_bizpartner", "number", "P1", "name", "Acme", "partnerrole", ",1,");
        DynamicObject stored = save("bd_supplier", "number", "S9", "name", "Acme", "type", "1", "bizpartner", partner,
                "societycreditcode", "OLD");
        DynamicObject c = row("bd_customer", "number", "C001", "name", "Acme", "createorg", org, "type", "1",
                "bizpartner", partner, "societycreditcode", "NEW");

        assertTrue(Operations.run("bd_customer", "save", new DynamicObject[] {c}, null).isSuccess());

        assertEquals("NEW", BusinessDataServiceHelper.loadSingle(stored.getPkValue(), "bd_supplier").getString("societycreditcode"));
        DynamicObject p = BusinessDataServiceHelper.loadSingle(partner.getPkValue(), "bd_bizpartner");
        // Saving a customer on the partner extends its role string to ",1,2,". The credit code NEW
        // was copied to the partner and to supplier S9.
        assertEquals(",1,2,", p.getString("partnerrole"));
        assertEquals("NEW", p.getString("societycreditcode"));
    }

    @Test
    void duplicatesWithinOneSubmitAreRefusedTogether() {
        // The check runs from SupplierSaveValidator bound to submit, and the duplicate message
        // uses the submit wording.
        Operations.bind("bd_supplier", "submit", kd.bd.master.validator.SupplierSaveValidator.class.getName());
        DynamicObject p1 = supplier("P1", "Li");
        DynamicObject p2 = supplier("P2", "LI");
        for (DynamicObject p : new DynamicObject[] {p1, p2}) {
            p.set("type", "4");
            p.set("idno", "X1");
        }

        Map<Integer, List<String>> rows = byRow(Operations.run("bd_supplier", "submit",
                new DynamicObject[] {supplier("S1", "A"), supplier("S1", "B"), p1, p2}, null));

        assertEquals(List.of("同一创建组织，存在相同编码。"), rows.get(0));
        assertEquals(List.of("同一创建组织，存在相同编码。"), rows.get(1));
        assertEquals(List.of("存在名称和身份证号相同的供应商，禁止提交。"), rows.get(2));
        assertEquals(List.of("存在名称和身份证号相同的供应商，禁止提交。"), rows.get(3));
    }
}
