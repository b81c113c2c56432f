/*
 * Wraps a platform tree node and parses its slash-separated path id into a node type and a
 * referenced primary key, so callers can build child ids and read ancestor keys. The constructor
 * compares the node with the given root. The root gets the shared ROOT type and the root's text.
 * Any other node has its last path segment split at the hash: the part before it is looked up in
 * the supplied type list, and the part after it becomes the key. getParentRefEntityPkValue scans
 * the path for an ancestor type's segment, and generateChildNodeId appends a new segment to a
 * non-leaf node's id.
 */
package kd.bd.assistant.plugin.model;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 树形列表数据
 * 树形结构, 树节点ID的组成
 * <li>根节点      -> root</li>
 * <li>树节点类型A -> root/A#id1</li>
 * <li>树节点类型B -> root/A#id1/B#id2</li>
 * <li>树节点类型C -> root/A#id1/B#id2/C#id3</li>
 */
@SdkDeprecated
public class TreeNodeModel extends TreeNodeRefModel {

    public static final String SEPARATOR_NODE = "/";

    public static final String SEPARATOR_ID = "#";

    /**
     * 当前树形列表是否是根数据
     */
    private boolean isRoot;

    /**
     * 当前树节点ID
     */
    private String nodeId;

    /**
     * 树节点类型信息列表
     */
    private List<TreeNodeTypeModel> typeList;

    /**
     * 初始化, 当前数据的根节点
     *
     * @param treeNode 树节点数据
     * @param root 树的根节点信息
     * @param typeModelList 树的节点结构列表
     */
    public TreeNodeModel(TreeNode treeNode, TreeNode root, List<TreeNodeTypeModel> typeModelList) {
        typeList = typeModelList;
        // Root status is decided only by comparing ids with the given root, not by the shape of
        // the path.
        isRoot = StringUtils.equals(root.getId(), treeNode.getId());
        if (!isRoot) {
            nodeId = treeNode.getId();
            // nodeId must already be set here, and the type list must contain every type name that
            // can appear in an id, or generateNodeType throws.
            generateNodeType();
            // For root/A#id1/B#id2 the key becomes the string id2, the text after the last hash;
            // keys are kept as strings.
            generateRefEntityPkValue();
        } else {
            nodeId = root.getId();
            nodeName = root.getText();
            nodeType = TreeNodeTypeModel.ROOT;
        }
    }

    /**
     * 获取当前数据的节点ID
     *
     * @return 当前数据的节点ID
     */
    public String getNodeId() {
        return nodeId;
    }

    /**
     * 当前树节点模式
     */
    public TreeNodeTypeModel.LeafMode getLeafMode() {
        // A node whose type was never set counts as a leaf, so generateChildNodeId refuses to
        // build children for it.
        if (nodeType == null) {
            return TreeNodeTypeModel.LeafMode.LEAF;
        }
        return nodeType.getLeafMode();
    }

    /**
     * 获取当前树数据对应树节点的关联基础资料主键值的节点值
     *
     * @return - 基础资料主键值
     */
    @Override
    public Object getRefEntityPkValue() {
        return super.getRefEntityPkValue();
    }

    /**
     * 获取当前树数据对应树节点的关联基础资料主键值的父节点值
     *
     * @return - 基础资料主键值
     */
    public Object getParentRefEntityPkValue(TreeNodeTypeModel typeModel) {
        Object pRefId = null;
        // For nodeId root/A#id1/B#id2 and type A, the pattern A# is found at index 5; the tail
        // A#id1/B#id2 is cut at its first slash, giving id1. For type B the tail B#id2 has no
        // slash, so id2 is returned.
        String pTypeName = typeModel.getName() + SEPARATOR_ID;
        boolean containParent = nodeId.contains(pTypeName);
        if (containParent) {
            // lastIndexOf picks the deepest segment when the pattern occurs more than once in the
            // path.
            int pTypeIndex = nodeId.lastIndexOf(pTypeName);
            if (pTypeIndex != -1) {
                String substring = nodeId.substring(pTypeIndex);
                int endIndex = substring.contains(SEPARATOR_NODE) ? substring.indexOf('/') : substring.length();
                pRefId = substring.substring(pTypeName.length(), endIndex);
            }
        }
        // Null when the pattern does not occur, for example for the root.
        return pRefId;
    }

    /**
     * 获取当前树节点的树形模型
     *
     * @return - 当前节点树形模型
     */
    @Override
    public TreeNodeTypeModel getNodeType() {
        return nodeType;
    }

    /**
     * 当前树形列表是否是根节点数据
     */
    public boolean isRoot() {
        return isRoot;
    }

    /**
     * 生成子树形节点的ID值
     *
     * @param refModel 树节点关联数据
     */
    public String generateChildNodeId(TreeNodeRefModel refModel) {
        // The root uses ROOT, which is NON_LEAF, so it always passes this check.
        if (TreeNodeTypeModel.LeafMode.LEAF == getLeafMode()) {
            throw new KDException(BosErrorCode.beans, ResManager.loadKDString("当前节点为叶子节点, 无法生成子节点ID", "TreeNodeModel_0", "bos-bd-common"));
        }
        // For root id root and a child of type A with key 7 the result is root/A#7; a grandchild
        // of type B with key 9 then gives root/A#7/B#9, the format the constructor parses.
        // refModel must carry a node type.
        String nodeID = this.nodeId;
        nodeID += SEPARATOR_NODE;
        nodeID += refModel.getNodeType().getName();
        nodeID += SEPARATOR_ID;
        nodeID += refModel.getRefEntityPkValue();
        return nodeID;
    }

    /**
     * 生成当前节点的数据类型
     *
     */
    private void generateNodeType() {
        // Text after the last slash is this node's own segment, B#id2 in root/A#id1/B#id2, giving
        // type name B; a segment without a hash makes substring throw.
        String currNodeInfo = nodeId.substring(nodeId.lastIndexOf(SEPARATOR_NODE) + 1);
        String nodeTypeStr = currNodeInfo.substring(0, currNodeInfo.indexOf(SEPARATOR_ID));
        // The first name match wins, so duplicate names in typeList resolve to the earliest entry.
        for (TreeNodeTypeModel typeModel : this.typeList) {
            if (StringUtils.equals(typeModel.getName(), nodeTypeStr)) {
                nodeType = typeModel;
                break;
            }
        }
        if (nodeType == null) {
            throw new KDException(BosErrorCode.beans, ResManager.loadKDString("未找到树节点类型", "TreeNodeModel_1", "bos-bd-common"));
        }
    }

    /**
     * 生成当前节点的关联值
     */
    private void generateRefEntityPkValue() {
        refEntityPkValue = nodeId.substring(nodeId.lastIndexOf(SEPARATOR_ID) + 1);
    }
}
