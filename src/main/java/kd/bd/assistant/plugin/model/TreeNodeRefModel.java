/*
 * Holds the three values a tree node carries: the referenced record's primary key, a display name
 * and a node type, as protected fields with getters and setters. TreeNodeModel extends it and
 * fills the fields by parsing node ids, and generateChildNodeId reads a child's type and key from
 * an instance of this class.
 */
package kd.bd.assistant.plugin.model;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 树形表单关联基础资料模型
 */
@SdkDeprecated
public class TreeNodeRefModel {

    /**
     * 当前树形节点关联的基础资料主键信息
     */
    protected Object refEntityPkValue;

    /**
     * 当前节点的名称
     */
    protected String nodeName;

    /**
     * 当前树节点的节点类型
     */
    protected TreeNodeTypeModel nodeType;

    public Object getRefEntityPkValue() {
        return refEntityPkValue;
    }

    public void setRefEntityPkValue(Object refEntityPkValue) {
        this.refEntityPkValue = refEntityPkValue;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public TreeNodeTypeModel getNodeType() {
        return nodeType;
    }

    public void setNodeType(TreeNodeTypeModel nodeType) {
        this.nodeType = nodeType;
    }
}
