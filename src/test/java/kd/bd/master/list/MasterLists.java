package kd.bd.master.list;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.list.TreeListView;
import kd.host.Forms;
import kd.host.TestData;

/** A master-data list as its layout binds it: the group-standard tree plug-in and the list's own plug-in. */
final class MasterLists {

    private MasterLists() {
    }

    /** An enabled root org, held by the control view of the entity, where user 10 works. */
    static DynamicObject reset(String entity, boolean newModel) {
        DynamicObject root = TestData.resetWithRoot();
        RequestContext.get().setOrgId((Long) root.getPkValue());
        DynamicObject view = TestData.save("bos_org_viewschema", "number", "15");
        TestData.save("bd_bdctrlstrtgy", "entity", entity, "ctrlview", view, "isnewmodel", newModel);
        TestData.save("bos_org_structure", "view", view, "org", root, "longnumber", "ROOT");
        return root;
    }

    static TreeListView open(String entity, Class<?>... plugins) {
        return (TreeListView) Forms.treeList(entity).plugins(GroupStandardListPlugin.class).plugins(plugins).header("cmbstandardlst")
                .controls(new ComboEdit("cmbstandardlst")).openList();
    }
}
