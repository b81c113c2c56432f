/*
 * Tests the supplier form's site plugin against reset test data. setUp creates a root org, deletes
 * every supplier site row with raw SQL, and opens a supplier list whose page cache carries the
 * root's pk as createOrg. Each form built by open() takes that list as parent, and site() inserts
 * site rows straight into the table. The test checks four things: the site tab follows the master
 * parameter, only the supplier's own sites in the root org are listed, the links and the bill
 * address F7 work, and a new supplier can't add a site.
 */
package kd.bd.master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.container.Tab;
import kd.bos.mvc.form.FormView;
import kd.host.Forms;
import kd.host.TestData;

class SupplierSiteFormPluginTest {

    private DynamicObject root;
    private FormView supplierList;

    @BeforeEach
    void setUp() {
        root = TestData.resetWithRoot();
        // Sites are inserted with raw SQL, so they are cleared the same way; this keeps each
        // test's site list to the rows it inserts itself.
        DB.execute(DBRoute.basedata, "delete from t_bd_suppliersite");
        supplierList = Forms.list("bd_supplier").openList();
        // Forms opened by open() have this list as parent, so the root org is the createOrg they
        // find in the parent's page cache.
        supplierList.getPageCache().put("createOrg", root.getPkValue().toString());
    }

    /**
     * Inserts one site row named "site " plus its number, with business function '1,2'. useOrg
     * fills both the create and the use org columns. The array must follow the placeholder order:
     * id, number, name, master, address, enable, useOrg, useOrg.
     */
    private static void site(long id, String number, Object master, Object useOrg, Object address, String enable) {
        DB.execute(DBRoute.basedata, "insert into t_bd_suppliersite (fid, fnumber, fname, fsupmasterid, faddress, fbizfunction,"
                + " fenable, fcreateorgid, fuseorgid) values (?, ?, ?, ?, ?, '1,2', ?, ?, ?)",
                new Object[] {id, number, "site " + number, master, address, enable, useOrg, useOrg});
    }

    private FormView open(Object supplierPk) {
        Forms layout = Forms.form("bd_supplier").plugins(SupplierSiteFormPlugin.class).controls(new Tab("tabap"))
                .entry("entry_site", "sitenumber", "sitename", "siteaddress", "sitebizfunction", "sitestatus", "siteid:long",
                        "sitecreateorg", "siteuseorg")
                .header("masterid:long", "useorg:bos_org", "billaddress:bd_address").parent(supplierList);
        // A null pk opens a new, unsaved supplier, and any other value opens that saved supplier.
        return supplierPk == null ? layout.open() : layout.openPk(supplierPk);
    }

    @Test
    void theSupplierFormListsItsSitesInTheBusinessOrgWhenSitesAreEnabled() {
        DynamicObject org2 = TestData.save("bos_org", "number", "O2", "name", "Other");
        DynamicObject address = TestData.save("bd_address", "name", "No. 1 Road");
        DynamicObject supplier = TestData.save("bd_supplier", "number", "S1", "useorg", root);
        // The supplier is its own master, and the sites below point at it through fsupmasterid.
        supplier.set("masterid", supplier.getPkValue());
        TestData.save(supplier);
        // Only P1 and P2 should be listed: P3 is used by org2, and P4 belongs to master 999.
        site(1, "P1", supplier.getPkValue(), root.getPkValue(), address.getPkValue(), "1");
        site(2, "P2", supplier.getPkValue(), root.getPkValue(), 0L, "0");
        site(3, "P3", supplier.getPkValue(), org2.getPkValue(), 0L, "1");
        site(4, "P4", 999L, root.getPkValue(), 0L, "1");

        TestData.masterParams(Map.of("enablesuppliersite", false));
        // With the parameter off, the site tab page is hidden.
        assertFalse(open(supplier.getPkValue()).isVisible("tabpageap_site"));

        TestData.masterParams(Map.of("enablesuppliersite", true));
        FormView view = open(supplier.getPkValue());
        List<DynamicObject> sites = view.getModel().getEntryEntity("entry_site");
        // Rows keep insert order. P2's address 0 shows as null, and enable "1"/"0" shows as 可用/禁用,
        // with the root as use org.
        assertEquals(List.of("P1 site P1 No. 1 Road 可用 Root", "P2 site P2 null 禁用 Root"), sites.stream()
                .map(s -> s.getString("sitenumber") + " " + s.getString("sitename") + " " + s.get("siteaddress") + " "
                        + s.getString("sitestatus") + " " + s.getString("siteuseorg"))
                .collect(Collectors.toList()));
        // Filling the site entry on load must not mark the model as changed.
        assertFalse(view.getModel().getDataChanged());
        // The site number's link opens the site.
        Forms.hyperLinkClick(view, "entry_site", 0, "sitenumber");
        // Row 0 is P1, so the bill shown is site fid 1.
        assertEquals(1L, ((BillShowParameter) Forms.lastShown(view)).getPkId());
        // The bill address F7 offers the supplier's enabled addresses.
        TestData.save("bd_address", "name", "A", "supplierid", supplier.getPkValue(), "enable", "1");
        TestData.save("bd_address", "name", "B", "supplierid", supplier.getPkValue(), "enable", "0");
        // B is disabled, and "No. 1 Road" has no supplierid, so only A is offered.
        assertEquals(List.of("A"), java.util.Arrays.stream(Forms.f7Rows(Forms.f7(view, "billaddress")))
                .map(a -> a.getString("name")).collect(Collectors.toList()));

        // A new supplier can't get a site before it is saved.
        FormView fresh = open(null);
        ((Tab) fresh.getControl("tabap")).itemClick("tabpageap_site", "address_add");
        assertEquals(List.of("请先保存供应商信息。"), fresh.getMessages());
        ((Tab) view.getControl("tabap")).itemClick("tabpageap_site", "address_add");
        // On the saved supplier, the same button opens the site form and passes the supplier pk as
        // custom param "id", with no message.
        assertEquals("bd_suppliersite", Forms.lastShown(view).getFormId());
        assertEquals(supplier.getPkValue(), Forms.lastShown(view).getCustomParam("id"));
        assertTrue(view.getMessages().isEmpty());
    }
}
