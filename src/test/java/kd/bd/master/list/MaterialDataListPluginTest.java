/*
 * Drives the material list plug-in: the batch regroup and batch update actions, the rule that new
 * data may only be added under a leaf group, and the changes it makes to exported rows. Messages
 * gather in one list across steps, so each assert reads the list as it stands at that point. Every
 * refusal leaves no form shown, and each allowed action is checked through the form it opened and
 * that form's custom parameters.
 */
package kd.bd.master.list;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.TreeListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.host.Forms;
import kd.host.TestData;

class MaterialDataListPluginTest {

    @Test
    void selectedMaterialsOfOneOrgAreRegroupedOrUpdatedInBatch() {
        DynamicObject root = MasterLists.reset("bd_material", false);
        DynamicObject other = TestData.save("bos_org", "number", "O2");
        Object m1 = TestData.save("bd_material", "number", "M1", "createorg", root).getPkValue();
        Object m2 = TestData.save("bd_material", "number", "M2", "createorg", root).getPkValue();
        Object m3 = TestData.save("bd_material", "number", "M3", "createorg", other).getPkValue();
        TreeListView list = MasterLists.open("bd_material", MaterialDataListPlugin.class);

        // M1 and M3 have different creating orgs, so the first click is refused.
        list.getBillList().selectPks(m1, m3);
        Forms.itemClick(list, "btn_batchgroup", null);
        // M1 and M2 share the root org, but user 10 has no modify right there yet, which gives the
        // second message.
        list.getBillList().selectPks(m1, m2);
        Forms.itemClick(list, "btn_batchgroup", null);
        assertEquals(List.of("所选数据的创建组织必须相同。", "您没有当前业务组织的“修改”权限。"), list.getMessages());
        PermissionServiceHelper.grant(10L, (Long) root.getPkValue(), "bd_material", "4715a0df000000ac");
        Forms.itemClick(list, "btn_batchgroup", null);
        FormShowParameter tree = Forms.lastShown(list);
        assertEquals("bd_grouptree", tree.getFormId());
        // The regroup form receives the ids as a Set, while batch update below receives a List.
        assertEquals(Set.of(m1, m2), tree.getCustomParam("dataIds"));
        assertEquals(root.getPkValue().toString(), tree.getCustomParam("createOrg"));

        list.getBillList().selectPks(m2);
        Forms.operate(list, "batchupdate");
        FormShowParameter update = Forms.lastShown(list);
        assertEquals("bd_batchupdfield", update.getFormId());
        assertEquals(List.of(m2), update.getCustomParam("dataIds"));
        Forms.operate(list, "batchmaterial");
        // batchmaterial opens a list of bd_applicationmaterials rather than a form.
        assertEquals("bd_applicationmaterials", ((ListShowParameter) Forms.lastShown(list)).getBillFormId());
    }

    @Test
    void newDataOnlyUnderALeafGroupWhenTheParameterSaysSoAndExportsBlankTheConfigFlag() {
        MasterLists.reset("bd_material", false);
        DynamicObject parent = TestData.save("bd_materialgroup", "number", "01");
        DynamicObject leaf = TestData.save("bd_materialgroup", "number", "0101", "parent", parent);
        // enablegroupnew turns on the leaf-only rule for new data.
        TestData.masterParams(Map.of("enablegroupnew", true));
        TreeListView list = MasterLists.open("bd_material", MaterialDataListPlugin.class);

        // 01 has the child 0101, so it is not a leaf and "new" is refused.
        list.getTreeView().treeNodeClick("", parent.getPkValue().toString());
        Forms.operate(list, "new");
        assertEquals(List.of("当前分类不是末级分类，禁止操作。"), list.getMessages());
        list.getTreeView().treeNodeClick(parent.getPkValue().toString(), leaf.getPkValue().toString());
        Forms.operate(list, "new");
        // On the leaf, the new form receives the group id as selGroup.
        assertEquals(leaf.getPkValue().toString(), Forms.lastShown(list).getCustomParam("selGroup"));

        // Exported materials carry their groups per standard.
        Forms.form("bd_material").entry("entry_groupstandard", "standardid:bd_materialgroupstandard", "groupid:bd_materialgroup");
        // configproperties "1" is the value that export replaces.
        DynamicObject configured = TestData.save("bd_material", "number", "M1", "configproperties", "1");
        TestData.save("bd_materialgroupdetail", "standard", TestData.save("bd_materialgroupstandard", "number", "S1"),
                "group", leaf, "material", configured);
        AfterQueryOfExportEvent export = new AfterQueryOfExportEvent(list,
                new DynamicObject[] {BusinessDataServiceHelper.loadSingle(configured.getPkValue(), "bd_material")});
        // Fires the export event at each plug-in of the list.
        list.fire(p -> ((AbstractListPlugin) p).afterQueryOfExport(export));
        // The export blanks the flag to a single space and fills entry_groupstandard with the
        // material's group, 0101.
        assertEquals(" ", export.getQueryValues()[0].getString("configproperties"));
        assertEquals("0101", export.getQueryValues()[0].getDynamicObjectCollection("entry_groupstandard").get(0)
                .getDynamicObject("groupid").getString("number"));
    }
}
