// Stands in for the host platform's interface of that name: the tree of a tree list.
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();

    Object createRootNode();

    TreeNode refreshNode(Object nodeId);
}
