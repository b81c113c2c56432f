/*
 * Checks that the group-standard list's operations need a business org and the user's right in
 * that org. The org comes from the list's org at open and later from the createorg filter. The
 * createorg F7 offers only orgs in the material control view. A missing right blocks editing,
 * deleting and exporting with a message, and an empty org blocks every operation.
 */
package kd.bd.master.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterContainer;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.host.Forms;
import kd.host.TestData;

class MaterialGroupStandardListPluginTest {

    private static final String ENTITY = "bd_materialgroupstandard";

    @Test
    void operationsNeedABusinessOrgAndTheUsersRightInIt() {
        DynamicObject root = MasterLists.reset("bd_material", false);
        long org = (Long) root.getPkValue();
        Object standard = TestData.save(ENTITY, "number", "S1", "createorg", root).getPkValue();
        // OUT is outside the material control view, so the F7 filter must leave it out.
        TestData.save("bos_org", "number", "OUT");
        AbstractListView list = Forms.list(ENTITY).plugins(MaterialGroupStandardListPlugin.class)
                .controls(new FilterContainer("filtercontainerap")).openList();
        assertEquals(String.valueOf(org), list.getPageCache().get("createOrg"));
        // The business org is picked among the orgs that may use materials.
        BeforeF7SelectEvent orgs = ((FilterContainer) list.getControl("filtercontainerap")).beforeF7Select("createorg");
        // Loading orgs through the F7's filters yields only the root org.
        assertEquals(List.of(root.getPkValue()), List.of(BusinessDataServiceHelper.load("bos_org", "id",
                ((ListShowParameter) orgs.getFormShowParameter()).getListFilterParameter().getQFilters().toArray(new QFilter[0])))
                .stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));

        list.getBillList().selectPks(standard);
        // Opening the standard for edit is refused without the modify right, and so is the delete
        // below, which leaves the row in place.
        list.getBillList().hyperLinkClick(0, "number");
        assertEquals(List.of("该用户在当前业务组织下没有修改权限。"), list.getMessages());
        Forms.operate(list, "delete");
        assertTrue(QueryServiceHelper.exists(ENTITY, standard));
        assertEquals("该用户在当前业务组织下没有delete权限。", list.getMessages().get(1));

        // After user 10 is granted the right in the root org, the delete goes through.
        PermissionServiceHelper.grant(10L, org, ENTITY, "4715e1f1000000ac");
        list.getBillList().selectPks(standard);
        assertTrue(Forms.operate(list, "delete").isSuccess());
        assertFalse(QueryServiceHelper.exists(ENTITY, standard));

        // Another org chosen in the filter panel is checked instead; none chosen stops every operation.
        list.searchClick(Map.of("createorg.id", TestData.save("bos_org", "number", "O2").getPkValue()));
        // O2, freshly saved and with no grant, is now the org checked, so export is refused.
        Forms.operate(list, "exportlist");
        assertEquals("该用户在当前业务组织下没有导出权限。", list.getMessages().get(2));
        // An empty createorg means no org is chosen, so even save is stopped.
        list.searchClick(Map.of("createorg.id", ""));
        Forms.operate(list, "save");
        assertEquals("请先选择业务组织。", list.getMessages().get(3));
    }
}
