/*
 * Drives the supplier list plug-in's partner change. The user selects suppliers, runs
 * changebizpartner, picks a partner in the F7 and closes it, and the suppliers move to that
 * partner. A SuppChangeBizpartnerService extension registered under
 * SYS_BASEDATA_UPDATEBIZPARTNRT_CHECK can refuse the move. Extensions are cleared before and after
 * use so that no registration leaks between tests.
 */
package kd.bd.master.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.TreeListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.host.Extensions;
import kd.host.Forms;
import kd.host.TestData;
import kd.sdk.bd.basedata.service.SuppChangeBizpartnerService;

class SupplierDataListPluginTest {

    /** A supplier-collaboration extension that lets no supplier change its partner. */
    public static class SrmRefusesAll implements SuppChangeBizpartnerService {
        /**
         * An empty set for any input makes the change fail for every selected supplier, as the
         * second partner choice shows.
         */
        @Override
        public Set<Long> checkSrmDataReference(Map<Long, Long> supplierToOldPartner) {
            return Set.of();
        }
    }

    private static Object supplier(String number, DynamicObject org, DynamicObject partner) {
        DynamicObject s = TestData.save("bd_supplier", "number", number, "createorg", org, "bizpartner", partner);
        // masterid is pointed at the supplier's own pk and the supplier is saved again.
        s.set("masterid", s.getPkValue());
        TestData.save(s);
        return s.getPkValue();
    }

    private static void choosePartner(TreeListView list, Object s1, Object s2, Object partner) {
        list.getBillList().selectPks(s1, s2);
        Forms.operate(list, "changebizpartner");
        assertEquals("bd_bizpartner", ((ListShowParameter) Forms.lastShown(list)).getBillFormId());
        // The list read its rows again after the operation; the user's ticks stay.
        list.getBillList().selectPks(s1, s2);
        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        chosen.add(new ListSelectedRow(partner));
        // Closing the F7 with the chosen row hands the partner back to the plug-in, which carries
        // out the change.
        Forms.closeChild(list, chosen);
    }

    @Test
    void suppliersMoveToTheChosenPartnerUnlessSupplierCollaborationRefuses() {
        // Clears any extension left registered before this test.
        Extensions.clear();
        DynamicObject root = MasterLists.reset("bd_supplier", false);
        DynamicObject old = TestData.save("bd_bizpartner", "number", "P0", "partnerrole", ",1,");
        DynamicObject target = TestData.save("bd_bizpartner", "number", "P1", "partnerrole", ",2,");
        Object s1 = supplier("S1", root, old);
        Object s2 = supplier("S2", root, old);
        DynamicObject standard = TestData.save("bd_suppliergroupstandard", "number", "S1", "name", "按地区", "enable", "1");
        // Makes S1 the default supplier standard that the list starts on.
        TestData.save("bd_groupstandardset", "object", "bd_supplier", "mastertype", "bd_supplier", "supgroupstandardcode", standard);
        TreeListView list = MasterLists.open("bd_supplier", SupplierDataListPlugin.class);
        // The list starts on the supplier list's default group standard.
        assertEquals(standard.getPkValue().toString(), list.getModel().getValue("cmbstandardlst"));

        choosePartner(list, s1, s2, target.getPkValue());
        assertEquals(List.of("供应商修改商务伙伴成功。"), list.getMessages());
        // Both suppliers, in fnumber order, now reference the target.
        assertEquals(List.of(target.getPkValue(), target.getPkValue()), DB.query(DBRoute.basedata,
                "select fbizpartnerid from t_bd_supplier order by fnumber", rs -> {
                    List<Object> ids = new java.util.ArrayList<>();
                    while (rs.next()) {
                        ids.add(rs.getLong(1));
                    }
                    return ids;
                }));
        // Taking on suppliers gives the target role 1 next to its 2.
        assertTrue(BusinessDataServiceHelper.loadSingle(target.getPkValue(), "bd_bizpartner").getString("partnerrole").contains("1"));

        Extensions.register("SYS_BASEDATA_UPDATEBIZPARTNRT_CHECK", SrmRefusesAll.class.getName());
        choosePartner(list, s1, s2, old.getPkValue());
        // Cleared right after use so that the refusing extension does not affect later tests.
        Extensions.clear();
        assertTrue(list.getMessages().get(1).startsWith("全部商务伙伴修改失败"));

        // importdatagroup opens a form whose BillFormId is the supplier group entity.
        Forms.operate(list, "importdatagroup");
        assertEquals("bd_suppliergroup", Forms.lastShown(list).getCustomParam("BillFormId"));
    }
}
