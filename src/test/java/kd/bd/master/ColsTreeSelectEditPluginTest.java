/*
 * Drives the bd_colstree_select form with ColsTreeSelectEditPlugin on the kd.host form harness.
 * open adds a tree and a search control and passes the multi-select flag and a JSON field tree as
 * form parameters. The tests check three things: the chosen nodes return to the parent as a JSON
 * array of id/text pairs, the root shows a message when the tree is missing or unparsable, and
 * repeated searches move the focus.
 */
package kd.bd.master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.host.Forms;
import kd.host.TestData;

class ColsTreeSelectEditPluginTest {

    /**
     * Root bd_material has three children, and baseunit has its own child, so a search for the
     * name text matches name and then baseunit.name.
     */
    private static final String TREE = "{\"id\":\"bd_material\",\"parentid\":\"\",\"text\":\"物料\",\"children\":["
            + "{\"id\":\"number\",\"parentid\":\"bd_material\",\"text\":\"编码\"},"
            + "{\"id\":\"name\",\"parentid\":\"bd_material\",\"text\":\"名称\"},"
            + "{\"id\":\"baseunit\",\"parentid\":\"bd_material\",\"text\":\"基本单位\",\"children\":["
            + "{\"id\":\"baseunit.name\",\"parentid\":\"baseunit\",\"text\":\"基本单位.名称\"}]}]}";

    @BeforeEach
    void setUp() {
        TestData.resetWithRoot();
    }

    private static FormView open(boolean multi, String tree) {
        return Forms.form("bd_colstree_select").plugins(ColsTreeSelectEditPlugin.class)
                .controls(new TreeView("tree"), new Search("search")).param("isMulti", multi).param("jsonTree", tree).open();
    }

    @Test
    void theChosenFieldsGoBackToTheParent() {
        FormView single = open(false, TREE);
        TreeView tree = single.getControl("tree");
        assertEquals("物料", tree.getRootNode().getText());
        // In single mode a node click selects the node, and ok returns it and closes the form.
        tree.treeNodeClick("bd_material", "name");
        Forms.click(single, "ok");
        assertEquals("[{\"id\":\"name\",\"text\":\"名称\"}]", single.getReturnData());
        assertTrue(single.isClosed());

        FormView multi = open(true, TREE);
        TreeView checks = multi.getControl("tree");
        // In multi mode the checked nodes come back in the order they were checked, each addressed
        // by its parent id.
        checks.treeNodeCheck("bd_material", "number", true);
        checks.treeNodeCheck("baseunit", "baseunit.name", true);
        Forms.click(multi, "ok");
        assertEquals("[{\"id\":\"number\",\"text\":\"编码\"},{\"id\":\"baseunit.name\",\"text\":\"基本单位.名称\"}]",
                multi.getReturnData());

        // A null tree and malformed JSON do not throw. Each shows its message as the root node's
        // text.
        TreeView none = open(false, null).getControl("tree");
        assertEquals("没有指定实体对象。", none.getRootNode().getText());
        TreeView broken = open(false, "{not json").getControl("tree");
        assertEquals("字段树解析失败。", broken.getRootNode().getText());
    }

    @Test
    void enterStepsThroughTheMatchesThenSaysTheSearchIsDone() {
        FormView view = open(false, TREE);
        Search search = view.getControl("search");
        TreeView tree = view.getControl("tree");
        // Repeating the same text moves the focus to the next match. The third search has no match
        // left and posts the done message. A new text with no match adds the not-found message as
        // the second message.
        search.search("名称");
        assertEquals("name", tree.getTreeState().getFocusNodeId());
        search.search("名称");
        assertEquals("baseunit.name", tree.getTreeState().getFocusNodeId());
        search.search("名称");
        assertEquals(List.of("已完成搜索。"), view.getMessages());
        search.search("规格");
        assertEquals("搜索已完成，未找到搜索项。", view.getMessages().get(1));
    }
}
