// Stands in for the host platform's class of that name: a list with a tree of groups ("treeview").
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.base.BaseModel;
import kd.bos.orm.query.QFilter;

public class TreeListView extends ListView implements ITreeListView {
    private final TreeListModel treeModel = new TreeListModel(this);

    public TreeListView(ListShowParameter parameter, BaseModel model) {
        super(parameter, model);
        addControl(new TreeView("treeview") {
            /** The client asks for a node's children: the tree model asks the plug-ins. */
            @Override
            public void queryTreeNodeChildren(String parentId, String nodeId) {
                treeModel.refreshNode(nodeId);
                super.queryTreeNodeChildren(parentId, nodeId);
            }
        });
    }

    /** The tree opens: initializeTree and initTreeToolbar, then the root and its children, focused on the root. */
    @Override
    protected void initTree() {
        EventObject e = new EventObject(this);
        fireTree(p -> {
            p.initializeTree(e);
            p.initTreeToolbar(e);
        });
        TreeNode root = (TreeNode) treeModel.createRootNode();
        getTreeView().setRootNode(root);
        treeModel.refreshNode(root.getId());
        getTreeView().focusNode(root);
    }

    /** Sends an event to each tree-list plug-in in turn. */
    void fireTree(Consumer<AbstractTreeListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                event.accept((AbstractTreeListPlugin) p);
            }
        });
    }

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    @Override
    public TreeView getTreeView() {
        return getControl("treeview");
    }

    @Override
    public void refreshTreeView() {
        getTreeView().setRootNode(treeModel.getRoot());
    }

    @Override
    public void focusRootNode() {
        getTreeView().focusNode(treeModel.getRoot());
    }

    /** The user clicks a group node: the plug-ins filter the list by it, then the list reads its rows. */
    public List<QFilter> treeNodeClick(String parentId, String nodeId) {
        treeModel.setCurrentNodeId(nodeId);
        getTreeView().treeNodeClick(parentId, nodeId);
        List<QFilter> filters = new ArrayList<>();
        BuildTreeListFilterEvent e = new BuildTreeListFilterEvent(this, nodeId, filters);
        TreeNodeEvent click = new TreeNodeEvent(this, parentId, nodeId);
        fireTree(p -> {
            p.treeNodeClick(click);
            p.buildTreeListFilter(e);
        });
        refresh();
        return filters;
    }
}
