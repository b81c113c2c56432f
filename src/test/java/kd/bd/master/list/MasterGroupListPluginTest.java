/*
 * Checks that the supplier-group list deletes an ordinary group at once. Deleting the group with
 * id 1 first raises a confirmation, and the group is removed only when the user answers Yes to the
 * groupcomfirm box.
 */
package kd.bd.master.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.host.Forms;
import kd.host.TestData;

class MasterGroupListPluginTest {

    @Test
    void deletingThePresetGroupAsksFirst() {
        TestData.resetWithRoot();
        // The group with id 1 is the preset one that the plug-in guards.
        TestData.save("bd_suppliergroup", "id", 1L, "number", "01");
        Object other = TestData.save("bd_suppliergroup", "number", "02").getPkValue();
        AbstractListView list = Forms.treeList("bd_suppliergroup").plugins(MasterGroupListPlugin.class).openList();

        list.getBillList().selectPks(other);
        assertTrue(Forms.operate(list, "delete").isSuccess());
        assertFalse(QueryServiceHelper.exists("bd_suppliergroup", other));

        list.getBillList().selectPks(1L);
        Forms.operate(list, "delete");
        // The first delete only raised the box and left the row in place.
        assertTrue(QueryServiceHelper.exists("bd_suppliergroup", 1L));
        assertEquals(1, list.getConfirms().size());
        assertTrue(((String) list.getConfirms().get(0)[0]).startsWith("删除预置分类，会导致供应商协同云"));
        // Answering Yes runs the delete that was held back.
        Forms.confirm(list, "groupcomfirm", MessageBoxResult.Yes);
        assertFalse(QueryServiceHelper.exists("bd_suppliergroup", 1L));
    }
}
