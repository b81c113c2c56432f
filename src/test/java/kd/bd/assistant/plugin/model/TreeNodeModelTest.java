/*
 * Checks tree node ids that are built as a path of "type#pk" segments joined by "/" under the root
 * id. TreeNodeModel parses its id against the list of known types, and generateChildNodeId appends
 * one segment for the referenced type and primary key.
 */
package kd.bd.assistant.plugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;

class TreeNodeModelTest {
    /**
     * A hangs under ROOT and may have children; B hangs under A and is a leaf.
     */
    private static final TreeNodeTypeModel A = new TreeNodeTypeModel("A", TreeNodeTypeModel.ROOT, TreeNodeTypeModel.LeafMode.NON_LEAF);
    private static final TreeNodeTypeModel B = new TreeNodeTypeModel("B", A, TreeNodeTypeModel.LeafMode.LEAF);
    private static final TreeNode ROOT = new TreeNode(null, "root", "全部");

    private static TreeNodeModel node(String id) {
        return new TreeNodeModel(new TreeNode("root", id, id), ROOT, List.of(A, B));
    }

    @Test
    void nodeIdsAreBuiltAndParsedByType() {
        TreeNodeModel root = node("root");
        assertTrue(root.isRoot());
        TreeNodeRefModel ref = new TreeNodeRefModel();
        ref.setNodeType(A);
        ref.setRefEntityPkValue(1L);
        String aId = root.generateChildNodeId(ref);
        assertEquals("root/A#1", aId);
        ref.setNodeType(B);
        ref.setRefEntityPkValue(2L);
        String bId = node(aId).generateChildNodeId(ref);
        assertEquals("root/A#1/B#2", bId);
        TreeNodeModel b = node(bId);
        assertEquals(B, b.getNodeType());
        // The primary keys come back as strings: "2" from b's own segment and "1" from its A
        // ancestor's segment.
        assertEquals("2", b.getRefEntityPkValue());
        assertEquals("1", b.getParentRefEntityPkValue(A));
        // B is a leaf, so asking it for a child id throws KDException.
        assertThrows(KDException.class, () -> b.generateChildNodeId(ref));
        // C is not in the type list passed by node(), so parsing "root/C#3" throws KDException
        // when the node is built.
        assertThrows(KDException.class, () -> node("root/C#3"));
    }
}
