// Stands in for the host platform's class of that name: a tree with its nodes, focus and ticks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private TreeNode root;

    public TreeView(String key) {
        super(key);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public TreeNode getRootNode() {
        return root;
    }

    public void setRootNode(TreeNode root) {
        this.root = root;
    }

    public void addNode(TreeNode node) {
        if (root == null) {
            root = node;
            return;
        }
        TreeNode parent = root.getTreeNode(node.getParentid(), Integer.MAX_VALUE);
        if (parent != null && parent != node) {
            parent.addChild(node);
        }
    }

    public void updateNode(TreeNode node) {
        deleteNode(node.getId());
        addNode(node);
    }

    public void deleteNode(String nodeId) {
        if (root == null) {
            return;
        }
        if (root.getId().equals(nodeId)) {
            root = null;
            return;
        }
        TreeNode old = root.getTreeNode(nodeId, Integer.MAX_VALUE);
        TreeNode parent = old == null ? null : root.getTreeNode(old.getParentid(), Integer.MAX_VALUE);
        if (parent != null && parent.getChildren() != null) {
            parent.getChildren().remove(old);
        }
    }

    public void deleteAllNodes() {
        root = null;
    }

    /**
     * Empty in this stub, so the tree's multi-select setting is never kept, unlike the platform's
     * tree, which switches ticking of several nodes on or off.
     */
    public void setMulti(boolean multi) {
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node == null ? null : node.getId();
    }

    /**
     * Empty in this stub, so showNode and queryTreeNodeChildren change nothing either, unlike the
     * platform's tree, which expands the node on the client.
     */
    public void expand(String nodeId) {
    }

    public void showNode(String nodeId) {
        expand(nodeId);
    }

    public void queryTreeNodeChildren(String parentId, String nodeId) {
        expand(nodeId);
    }

    /** The user clicks a node: it gets the focus, then the listeners hear of it. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.focusNodeId = nodeId;
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    /** The user ticks or unticks a node. */
    public void treeNodeCheck(String parentId, String nodeId, boolean checked) {
        if (checked) {
            treeState.checkedNodeIds.add(nodeId);
        } else {
            treeState.checkedNodeIds.remove(nodeId);
        }
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
            l.treeNodeCheck(new TreeNodeCheckEvent(this, parentId, nodeId, checked));
        }
    }

    /** The focused and ticked nodes of a tree. */
    public static class TreeState {
        private String focusNodeId;
        private final List<String> checkedNodeIds = new ArrayList<>();

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }
    }
}
