/*
 * Builds the field tree offered when choosing bill fields for a lot code rule. buildBillTreeNodes
 * creates a root for the bill, a billhead node for head fields and one node per entry collection.
 * addFields then fills each of these recursively with properties, descending into basic data
 * references up to MAX_LEVEL. The BillTreeBuildParameter drives every level: its field list limits
 * only the first level, and isMatch uses its type filter to decide which leaf properties are kept.
 */
package kd.bd.sbd.business.helper;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 批号编码规则：单据字段树
 */
public class LotCodeEntityParseHelper {

    private static final String BILLHEAD = "billhead";

    /**
     * 最多取3级引用属性
     */
    private static final int MAX_LEVEL = 3;

    /**
     * 单据字段树：根节点下为单据头（billhead）和各单据体，其下为字段；基础资料字段下为其属性（如material.number）。
     * 只取与类型过滤相同类型的字段：文本、日期，或序号（单据体行号）。
     */
    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        MainEntityType mainType = parameter.getMainType();
        String caption = mainType.getDisplayName() == null ? mainType.getName() : mainType.getDisplayName().getLocaleValue();
        TreeNode root = new TreeNode("", mainType.getName(), caption);
        // The head node and every entry node take root.getId() as their parent id, and the head
        // shares the bill's caption.
        TreeNode head = new TreeNode(root.getId(), BILLHEAD, caption);
        addFields(head, "", mainType, parameter, 1);
        root.addChild(head);
        for (IDataEntityProperty prop : mainType.getProperties()) {
            if (prop instanceof EntryProp) {
                TreeNode entry = new TreeNode(root.getId(), prop.getName(), getCaption(prop));
                // Lists only the entries directly on the main type; addFields skips any EntryProp,
                // so nested entries never appear.
                addFields(entry, "", ((EntryProp) prop).getDynamicCollectionItemPropertyType(), parameter, 1);
                root.addChild(entry);
            }
        }
        return root;
    }

    private static void addFields(TreeNode parent, String prefix, IDataEntityType type, BillTreeBuildParameter parameter,
                                  int level) {
        List<String> fields = parameter.getFields();
        for (IDataEntityProperty prop : type.getProperties()) {
            // When a field list is given, it filters only level 1, so every nested property of a
            // listed basic data field is still considered.
            if (prop instanceof EntryProp || level == 1 && fields != null && !fields.contains(prop.getName())) {
                continue;
            }
            // The id is the dotted path from the head or entry, for example prefix "material."
            // plus "number".
            String id = prefix + prop.getName();
            if (prop instanceof BasedataProp) {
                // Basic data reached at MAX_LEVEL is dropped, not shown as a leaf.
                if (level >= MAX_LEVEL) {
                    continue;
                }
                TreeNode node = new TreeNode(parent.getId(), id, getCaption(prop));
                addFields(node, id + ".", MetadataServiceHelper.getDataEntityType(((BasedataProp) prop).getBaseEntityId()),
                        parameter, level + 1);
                // The basic data node is attached only when getChildren() is non-null after the
                // recursion has tried to add its matching properties.
                if (node.getChildren() != null) {
                    parent.addChild(node);
                }
            } else if (isMatch(prop, parameter.getTypeFilter())) {
                parent.addChild(new TreeNode(parent.getId(), id, getCaption(prop)));
            }
        }
    }

    private static boolean isMatch(IDataEntityProperty prop, IDataEntityProperty typeFilter) {
        if (typeFilter == null) {
            return true;
        }
        // The checks run in this order. A text filter keeps text properties, and a date filter
        // keeps date properties. An entry filter keeps integer properties, which offers the seq
        // row number. Any other filter keeps properties that are instances of the filter's runtime
        // class, subclasses included.
        if (typeFilter instanceof TextProp) {
            return prop instanceof TextProp;
        }
        if (typeFilter instanceof DateProp) {
            return prop instanceof DateProp;
        }
        if (typeFilter instanceof EntryProp) {
            return prop instanceof IntegerProp;
        }
        return typeFilter.getClass().isInstance(prop);
    }

    private static String getCaption(IDataEntityProperty prop) {
        // Falls back to the property name when no display name is set.
        return prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().getLocaleValue();
    }
}
