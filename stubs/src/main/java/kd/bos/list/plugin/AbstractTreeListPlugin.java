// Stands in for the host platform's class of that name: a tree-list plug-in.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;

public class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {
    protected ITreeListView treeListView;

    @Override
    public void setView(kd.bos.form.IFormView view) {
        super.setView(view);
        this.treeListView = view instanceof ITreeListView ? (ITreeListView) view : null;
    }

    public ITreeListView getTreeListView() {
        return (ITreeListView) getView();
    }

    public ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    public void initializeTree(EventObject e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void expendTreeNode(TreeNodeEvent e) {
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
    }
}
