// Stands in for the host platform's interface of that name: a list with a tree of groups.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView extends IListView {
    ITreeModel getTreeModel();

    TreeView getTreeView();

    void refreshTreeView();

    void focusRootNode();
}
