/*
 * Tests AutoGenerateMaterialMftBotpPlugIn by pushing two materials through a conversion rule to
 * manufacturing infos with auto-save. It then loads each generated info by masterid. The material
 * created in an inventory org gets that org as supply org, and the one from a non-inventory org
 * gets none.
 */
package kd.bd.master.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.host.ConvertRule;
import kd.host.TestData;

class AutoGenerateMaterialMftBotpPlugInTest {

    @BeforeEach
    void setUp() {
        TestData.resetWithRoot();
    }

    @Test
    void inventoryCreateOrgsBecomeTheSupplyOrg() {
        DynamicObject inv = TestData.save("bos_org", "number", "INV", "fisinventory", true);
        DynamicObject fin = TestData.save("bos_org", "number", "FIN", "fisinventory", false);
        DynamicObject m1 = TestData.save("bd_material", "number", "M1", "createorg", inv);
        DynamicObject m2 = TestData.save("bd_material", "number", "M2", "createorg", fin);
        // The rule copies the source id into masterid_id and createorg as it is; the plugin under
        // test is attached by class name.
        ConvertRule.bind("mft", "bd_material", "bd_materialmftinfo").map("masterid_id", "id").map("createorg", "createorg")
                .plugIn(AutoGenerateMaterialMftBotpPlugIn.class.getName());
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("bd_material");
        args.setTargetEntityNumber("bd_materialmftinfo");
        args.setRuleId("mft");
        args.setSelectedRows(List.of(new ListSelectedRow(m1.getPkValue(), true), new ListSelectedRow(m2.getPkValue(), true)));
        // Auto-save stores the targets, so the loads below can find them by masterid.
        args.setAutoSave(true);

        assertTrue(ConvertServiceHelper.push(args).isSuccess());

        // Each pushed material yields one info, found by its masterid.
        DynamicObject mft1 = BusinessDataServiceHelper.loadSingle("bd_materialmftinfo", new QFilter("masterid", "=", m1.getPkValue()).toArray());
        DynamicObject mft2 = BusinessDataServiceHelper.loadSingle("bd_materialmftinfo", new QFilter("masterid", "=", m2.getPkValue()).toArray());
        assertEquals(inv.getPkValue(), mft1.getDynamicObject("supplyorgunitid").getPkValue());
        // FIN is not an inventory org, so no supply org is set.
        assertNull(mft2.getDynamicObject("supplyorgunitid"));
    }
}
