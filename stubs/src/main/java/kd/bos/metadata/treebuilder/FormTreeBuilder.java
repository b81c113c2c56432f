// Stands in for the host platform's class of that name: the property tree of an entity (header fields under
// "billhead", each entry under its name; node ids are dotted paths).
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        String title = type.getDisplayName() == null ? type.getName() : type.getDisplayName().toString();
        TreeNode root = new TreeNode("", type.getName(), title);
        TreeNode head = new TreeNode(root.getId(), "billhead", title);
        root.addChild(head);
        addFields(head, "billhead.", type, option);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && option.isIncludeEntry()) {
                TreeNode entry = new TreeNode(root.getId(), p.getName(), caption(p));
                root.addChild(entry);
                addFields(entry, p.getName() + ".", ((EntryProp) p).getDynamicCollectionItemPropertyType(), option);
            }
        }
        return root;
    }

    private static void addFields(TreeNode parent, String prefix, IDataEntityType type, PropTreeBuildOption option) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp || ("id".equalsIgnoreCase(p.getName()) && !option.isIncludePKField())) {
                continue;
            }
            parent.addChild(new TreeNode(parent.getId(), prefix + p.getName(), caption(p)));
        }
    }

    private static String caption(IDataEntityProperty p) {
        return p.getDisplayName() == null ? p.getName() : p.getDisplayName().toString();
    }
}
