// Stands in for the host platform's class of that name: the tree of a tree list, kept in memory.
package kd.bos.mvc.list;

import java.util.ArrayList;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;

public class TreeListModel implements ITreeModel {
    /** The id of a tree list's root node. */
    public static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private final TreeListView view;
    private TreeNode root;
    private String textFormat;

    @Override
    public TreeNode getRoot() {
        return root;
    }

    public TreeListModel(TreeListView view) {
        this.view = view;
    }

    /** A new root ("全部") without children. */
    @Override
    public Object createRootNode() {
        root = new TreeNode("", ROOT_ID, "全部");
        return root;
    }

    /** The node with its children as the tree-list plug-ins give them. */
    @Override
    public TreeNode refreshNode(Object nodeId) {
        TreeNode node = root == null || nodeId == null ? null : root.getTreeNode(nodeId.toString(), Integer.MAX_VALUE);
        if (node != null && view != null) {
            RefreshNodeEvent e = new RefreshNodeEvent(view, nodeId);
            view.fireTree(p -> p.refreshNode(e));
            // A plug-in may have made a new root meanwhile: the children go to the node of the current tree.
            node = root.getTreeNode(nodeId.toString(), Integer.MAX_VALUE);
            if (node != null && e.getChildNodes() != null) {
                node.setChildren(new ArrayList<>(e.getChildNodes()));
            }
        }
        return node;
    }

    public void setCurrentNodeId(Object currentNodeId) {
    }

    public void setGobackToRoot(boolean gobackToRoot) {
    }

    public String getTextFormat() {
        return textFormat;
    }
}
