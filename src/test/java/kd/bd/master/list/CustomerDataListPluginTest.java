/*
 * Drives the customer list plug-in in the tree list that MasterLists opens. It checks which
 * customers a business org sees under the new control model, that the partner change is refused
 * when the creating org differs from the business org, and that an F7 lookup follows the caller's
 * use org. The last step reopens the list under the old model, where all customers show.
 */
package kd.bd.master.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.TreeListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.host.Forms;
import kd.host.TestData;

class CustomerDataListPluginTest {

    /**
     * Numbers are sorted so that the asserts do not depend on row order.
     */
    private static List<String> rows(TreeListView list) {
        return list.getRows().stream().map(r -> r.getString("number")).sorted().collect(Collectors.toList());
    }

    /**
     * C1 is created by the root org, C2 by O2, and C3 by O2 with control strategy "5"; the test
     * shows C3 visible to both orgs.
     */
    private static Object[] customers(DynamicObject root) {
        DynamicObject other = TestData.save("bos_org", "number", "O2");
        return new Object[] {TestData.save("bd_customer", "number", "C1", "createorg", root).getPkValue(),
            TestData.save("bd_customer", "number", "C2", "createorg", other).getPkValue(),
            TestData.save("bd_customer", "number", "C3", "createorg", other, "ctrlstrategy", "5").getPkValue()};
    }

    @Test
    void aNewModelListShowsTheCustomersTheBusinessOrgMayUse() {
        DynamicObject root = MasterLists.reset("bd_customer", true);
        Object[] c = customers(root);
        TreeListView list = MasterLists.open("bd_customer", CustomerDataListPlugin.class);
        // The root business org sees its own C1 and the shared C3, but not C2.
        assertEquals(List.of("C1", "C3"), rows(list));

        // Only customers created by the business org change their partner.
        list.getBillList().selectPks(c[2]);
        Forms.operate(list, "changebizpartner");
        // The refusal leaves no partner form shown.
        assertEquals(List.of("所选数据的创建组织和业务组织必须相同。"), list.getMessages());
        assertNull(Forms.lastShown(list));

        // The user picks the other org: the list shows the customers that org may use.
        Long other = (Long) ((DynamicObject) BusinessDataServiceHelper.loadSingle(c[1], "bd_customer").get("createorg")).getPkValue();
        // The search sets the use-org filter to O2, the creating org of C2.
        list.searchClick(Map.of("useorg.id", other));
        assertEquals(List.of("C2", "C3"), rows(list));

        // An F7 list shows the customers that the caller's use org may use.
        ListShowParameter lookUp = new ListShowParameter();
        lookUp.setLookUp(true);
        lookUp.setUseOrgId(other);
        assertEquals(List.of("C2", "C3"), Forms.list("bd_customer").with(lookUp).plugins(CustomerDataListPlugin.class).openList()
            .getRows().stream().map(r -> r.getString("number")).sorted().collect(Collectors.toList()));

        // Resetting with the old model and saving the customers again makes the list show all
        // three regardless of org.
        customers(MasterLists.reset("bd_customer", false));
        assertEquals(List.of("C1", "C2", "C3"), rows(MasterLists.open("bd_customer", CustomerDataListPlugin.class)));
    }
}
