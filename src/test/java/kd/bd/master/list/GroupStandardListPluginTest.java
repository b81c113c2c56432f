/*
 * Checks the group-standard tree plug-in on the material list: which standards its combo offers,
 * how the group tree is built for the list's org, how tree clicks filter the rows, and how row
 * clicks move the tree focus. Groups belong to a standard and a creating org. Materials are tied
 * to a group through bd_materialgroupdetail rows, and the list filter goes by those rows.
 */
package kd.bd.master.list;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.mvc.list.TreeListView;
import kd.host.TestData;

class GroupStandardListPluginTest {

    /**
     * Saves an enabled group with status C; longnumber joins the numbers of its ancestors with
     * ".".
     */
    private static DynamicObject group(String number, String name, DynamicObject parent, String longnumber, DynamicObject standard,
            DynamicObject org) {
        return TestData.save("bd_materialgroup", "number", number, "name", name, "parent", parent, "longnumber",
                longnumber, "standard", standard, "createorg", org, "enable", "1", "status", "C");
    }

    /** A material stored in the group under the group's standard. */
    private static DynamicObject material(String number, DynamicObject group) {
        DynamicObject m = TestData.save("bd_material", "number", number);
        // The detail row copies the group's standard, so the material is filed under the standard
        // the tree shows.
        TestData.save("bd_materialgroupdetail", "standard", group.get("standard"), "material", m, "group", group);
        return m;
    }

    private static List<String> rows(TreeListView list) {
        return list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    private static List<String> texts(TreeNode node) {
        return node.getChildren().stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    @Test
    void theGroupTreeOfTheListsOrgFiltersTheListByTheClickedGroup() {
        DynamicObject root = MasterLists.reset("bd_material", false);
        // A parent property with "." as separator lets the tree follow parent links and long
        // numbers.
        EntityMetadataCache.getDataEntityType("bd_materialgroup").addProperty(new ParentBasedataProp("parent", "bd_materialgroup", "."));
        // S1 is created by the root org; S2 has no creating org and is left out of the combo.
        DynamicObject standard = TestData.save("bd_materialgroupstandard", "number", "S1", "name", "按类别", "createorg", root,
                "enable", "1");
        TestData.save("bd_materialgroupstandard", "number", "S2", "name", "别人的", "enable", "1");
        // Makes S1 the default standard for materials, which the combo starts on.
        TestData.save("bd_groupstandardset", "object", "bd_material", "mastertype", "bd_material", "matgroupstandardcode", standard);
        // Saved as 02 then 01, yet the tree lists 成品 (01) first.
        DynamicObject raw = group("02", "原料", null, "02", standard, root);
        DynamicObject goods = group("01", "成品", null, "01", standard, root);
        DynamicObject steel = group("0201", "钢材", raw, "02.0201", standard, root);
        material("M1", steel);
        material("M2", goods);

        TreeListView list = MasterLists.open("bd_material");

        // The plug-in caches the list's org id under createOrg.
        assertEquals(root.getPkValue().toString(), list.getPageCache().get("createOrg"));
        assertEquals(List.of("按类别"), ((ComboEdit) list.getControl("cmbstandardlst")).getComboItems().stream()
                .map(i -> i.getCaption().toString()).collect(Collectors.toList()));
        assertEquals(standard.getPkValue().toString(), list.getModel().getValue("cmbstandardlst"));
        TreeNode tree = list.getTreeModel().getRoot();
        assertEquals(List.of("成品", "原料"), texts(tree));
        // The top-level node 成品 has no children, whether its child list is null or empty.
        assertEquals(List.of(), tree.getChildren().get(0).getChildren() == null ? List.of() : texts(tree.getChildren().get(0)));

        // Clicking 原料 loads its child 钢材 and shows M1, which sits in that child, so the filter
        // covers subgroups.
        list.treeNodeClick(TreeListModel.ROOT_ID, raw.getPkValue().toString());
        assertEquals(List.of("钢材"), texts(list.getTreeModel().refreshNode(raw.getPkValue().toString())));
        assertEquals(List.of("M1"), rows(list));
        list.treeNodeClick(TreeListModel.ROOT_ID, goods.getPkValue().toString());
        assertEquals(List.of("M2"), rows(list));

        // A row click focuses the row's group in the tree.
        list.treeNodeClick("", TreeListModel.ROOT_ID);
        // Clicking the root node clears the group filter, so both materials show.
        assertEquals(List.of("M1", "M2"), rows(list));
        list.getBillList().rowClick(0);
        // Row 0 is M1, whose group is 钢材, so that node takes the focus.
        assertEquals(steel.getPkValue().toString(), list.getTreeView().getTreeState().getFocusNodeId());

        // Shown for all orgs, a leaf's click asks for its children with neither an id nor an org condition.
        list.getFormShowParameter().setCustomParam(GroupStandardListPlugin.ISSHOWALLNOORG, "true");
        list.treeNodeClick(raw.getPkValue().toString(), steel.getPkValue().toString());
        // Without the id and org conditions, the click on 钢材 still yields M1.
        assertEquals(List.of("M1"), rows(list));
    }
}
