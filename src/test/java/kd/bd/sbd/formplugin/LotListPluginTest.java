/*
 * Tests the lot list plugin's sort order and its organization isolation. setUp stores two orgs and
 * four lots that differ in current org and in-stock date. Without the isolation parameter the list
 * shows every lot and the org filter column gets no items. Once sbs_scmcapplevelparam INV0011 is
 * enabled, the rows, the org filter combo and the org F7 filter all follow the orgs granted to
 * user 10 for PERM_VIEW_ID.
 */
package kd.bd.sbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.host.Forms;
import kd.host.TestData;

class LotListPluginTest {

    private long org1;
    private long org2;

    @BeforeEach
    void setUp() {
        TestData.reset();
        // The primary key is cast to Long, and later grants and filters are compared against it.
        org1 = (Long) TestData.save("bos_org", "number", "O1", "name", "Org one").getPkValue();
        org2 = (Long) TestData.save("bos_org", "number", "O2", "name", "Org two").getPkValue();
        // Dates of 1000 and 5000 milliseconds split the lots into two pairs: L1 and L2 early, L3
        // and L4 late.
        TestData.save("bd_lot", "number", "L1", "currentorgid", org2, "instockdate", new Date(1000));
        TestData.save("bd_lot", "number", "L2", "currentorgid", org1, "instockdate", new Date(1000));
        TestData.save("bd_lot", "number", "L3", "currentorgid", org1, "instockdate", new Date(5000));
        TestData.save("bd_lot", "number", "L4", "currentorgid", org1, "instockdate", new Date(5000));
    }

    private static List<String> numbers(AbstractListView list) {
        return list.getRows().stream().map(r -> r.getString("number")).toList();
    }

    @Test
    void sortsLotsAndWithOrgIsolationLimitsThemToPermittedOrgs() {
        CommonBaseDataFilterColumn orgColumn = new CommonBaseDataFilterColumn("currentorgid.name");
        AbstractListView list = Forms.list("bd_lot").plugins(LotListPlugin.class)
                .filterColumns(orgColumn, new FilterColumn("number")).openList();
        // Later in-stock dates come first (L4 and L3 at 5000 before L2 and L1 at 1000); within
        // each date L4 comes before L3 and L2 before L1.
        assertEquals(List.of("L4", "L3", "L2", "L1"), numbers(list));
        assertTrue(orgColumn.getComboItems().isEmpty());

        TestData.save("sbs_scmcapplevelparam", "number", "INV0011", "enable", true);
        // Only org2 is granted, so only L1 remains, since it is the one lot held by org2.
        PermissionServiceHelper.grant(10L, org2, "bd_lot", LotListPlugin.PERM_VIEW_ID);
        list = Forms.list("bd_lot").plugins(LotListPlugin.class).filterColumns(orgColumn).openList();
        assertEquals(List.of("L1"), numbers(list));
        assertEquals(List.of("Org two"), orgColumn.getComboItems().stream().map(ComboItem::getCaption)
                .map(Object::toString).toList());
        // Combo values are the org ids written as strings.
        assertEquals(List.of(String.valueOf(org2)), orgColumn.getComboItems().stream().map(ComboItem::getValue).toList());
        // The QFilters the plugin puts on the org F7 are run against bos_org to check that they
        // select only org2.
        List<Object> orgs = List.of(BusinessDataServiceHelper.load("bos_org", "id",
                list.filterF7("currentorgid.name").getQfilters().toArray(new kd.bos.orm.query.QFilter[0])))
                .stream().map(o -> o.getPkValue()).toList();
        assertEquals(List.of(org2), orgs);

        // A user with every org sees every lot.
        PermissionServiceHelper.grant(10L, 0L, "bd_lot", LotListPlugin.PERM_VIEW_ID);
        // After the grant with org id 0, all four lots come back, including the three in org1.
        assertEquals(4, numbers(Forms.list("bd_lot").plugins(LotListPlugin.class).openList()).size());
    }
}
