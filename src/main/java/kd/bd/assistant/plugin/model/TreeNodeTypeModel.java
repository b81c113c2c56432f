/*
 * Describes one kind of tree node: a name used before the hash in node ids, an optional parent
 * type, and a LeafMode that generateChildNodeId checks before allowing children. A single shared
 * ROOT instance, NON_LEAF with no parent, stands for the tree root. Equality and hashing cover all
 * three fields.
 */
package kd.bd.assistant.plugin.model;

import java.util.Objects;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 树形结构节点类型描述对象
 */
@SdkDeprecated
public class TreeNodeTypeModel {

    /**
     * 树形模式
     */
    public enum LeafMode {
        /**
         * 叶子结点，不能以该级作为上级节点新增下级
         */
        LEAF,
        /**
         * 非叶子结点
         */
        NON_LEAF,
        /**
         * 单据结点
         */
        REQUEST
    }

    /**
     * 当前模型为根节点模型
     */
    public static final TreeNodeTypeModel ROOT = new TreeNodeTypeModel("__ROOT__", null, LeafMode.NON_LEAF);

    /**
     * 当前节点的名称
     */
    private String name;

    /**
     * 当前树节点的父节点类型
     */
    private TreeNodeTypeModel parent;

    /**
     * 当前树节点的树形模式
     */
    private LeafMode leafMode;

    /**
     * Leaves every field null; a type built this way has a null LeafMode, which
     * generateChildNodeId does not treat as LEAF.
     */
    public TreeNodeTypeModel() {}

    /**
     * 树节点结构对象
     *
     * @param name 当前树节点数据类型名称
     * @param parent 当前树节点父节点结构类型
     * @param leafMode 当前树节点树形模式
     */
    public TreeNodeTypeModel(String name, TreeNodeTypeModel parent, LeafMode leafMode) {
        this.name = name;
        this.parent = parent;
        this.leafMode = leafMode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TreeNodeTypeModel getParent() {
        return parent;
    }

    public void setParent(TreeNodeTypeModel parent) {
        this.parent = parent;
    }

    public LeafMode getLeafMode() {
        return leafMode;
    }

    public void setLeafMode(LeafMode leafMode) {
        this.leafMode = leafMode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TreeNodeTypeModel typeModel = (TreeNodeTypeModel) o;
        // Comparing parents calls equals on them too, so the whole parent chain takes part; two
        // types with the same name but different parents are unequal.
        return Objects.equals(name, typeModel.name) && Objects.equals(parent, typeModel.parent) && leafMode == typeModel.leafMode;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals and recurses into parents, so equal instances
        // hash alike.
        return Objects.hash(name, parent, leafMode);
    }
}
