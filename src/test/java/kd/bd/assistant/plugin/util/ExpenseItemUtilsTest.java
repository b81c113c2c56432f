/*
 * Checks ExpenseItemUtils, which links expense items to bill types and layouts and opens pages for
 * a form plugin. data() clears the memory store, declares the base-data references that the link
 * entities and the item's parent hierarchy need, and stores two bill types. The relation case
 * selects bill types in a BillList, saves them for an item, then copies, reads back, reselects and
 * removes them; the page case calls showPage three times and inspects the forms the view recorded.
 */
package kd.bd.assistant.plugin.util;

import static kd.host.TestData.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.host.Forms;

class ExpenseItemUtilsTest {
    private DynamicObject daily;
    private DynamicObject travel;

    @BeforeEach
    void data() {
        MemoryStore.clear();
        // The references of the link entities, as their metadata would declare them.
        for (String link : new String[] {"er_expenseitembill", "er_expenseitemlayout"}) {
            EntityMetadataCache.getDataEntityType(link).addProperty(new BasedataProp("expenseitem", "er_expenseitemedit"));
        }
        EntityMetadataCache.getDataEntityType("er_expenseitembill").addProperty(new BasedataProp("billtype", "er_billtype"));
        // This parent reference makes E1 > E2 > E3 a hierarchy that getParentExpenseItemType and
        // getSubLevle can walk.
        EntityMetadataCache.getDataEntityType("er_expenseitemedit").addProperty(new BasedataProp("parent", "er_expenseitemedit"));
        daily = save("er_billtype", "name", "日常报销单");
        travel = save("er_billtype", "name", "差旅报销单");
    }

    /**
     * Returns the bill type ids that er_expenseitembill links to an item, as a set so that row
     * order does not matter.
     */
    private static Set<Object> linked(Object item) {
        return QueryServiceHelper.query("er_expenseitembill", "billtype.id bt", new QFilter[] {new QFilter("expenseitem", "=", item)})
            .stream().map(r -> r.get("bt")).collect(Collectors.toSet());
    }

    /**
     * relbilltype is the text of the linked bill type names stored on the item itself.
     */
    private static String relBillType(Object item) {
        return BusinessDataServiceHelper.loadSingle(item, "er_expenseitemedit").getString("relbilltype");
    }

    @Test
    void expenseItemsKeepTheirBillTypesLayoutsAndSubItems() {
        Object e1 = save("er_expenseitemedit", "number", "E1").getPkValue();
        Object e2 = save("er_expenseitemedit", "number", "E2", "parent", e1, "isleaf", false).getPkValue();
        Object e3 = save("er_expenseitemedit", "number", "E3", "parent", e2, "isleaf", true).getPkValue();
        FormView view = Forms.form("er_expenseitemedit").controls(new BillList("billlistap", "er_billtype")).open();
        BillList list = view.getControl("billlistap");
        list.refresh();
        // With both bill types selected, saving for e1 stores two link rows and joins the two
        // names with ";", whose order is not asserted.
        list.selectPks(daily.getPkValue(), travel.getPkValue());
        ExpenseItemUtils.saveRelation4ExpenseItem(new Object[] {e1}, view);
        assertEquals(Set.of(daily.getPkValue(), travel.getPkValue()), linked(e1));
        assertEquals(Set.of("日常报销单", "差旅报销单"), Set.of(relBillType(e1).split(";")));

        // After the copy e2 has exactly e1's links, so the target comes first and the source
        // second.
        ExpenseItemUtils.copyRelation(e2, e1);
        assertEquals(linked(e1), linked(e2));
        // e3 has no links of its own, so the bill types returned are those of its parent e2, which
        // were copied from e1.
        assertEquals(Set.of(daily.getPkValue(), travel.getPkValue()), ExpenseItemUtils.getParentExpenseItemType(e3));
        // Descendants of e1 come back as strings with the deepest first: e3, then e2.
        assertEquals(List.of(String.valueOf(e3), String.valueOf(e2)), ExpenseItemUtils.getSubLevle(String.valueOf(e1)));

        // selectedBillType selects in the list the rows linked to e2, and both of them end up
        // selected.
        list.clearSelection();
        ExpenseItemUtils.selectedBillType(new Object[] {e2}, view);
        assertEquals(2, list.getEntryState().getSelectedRows().length);

        // One item with one layout id gives one layout row, and deleting the item's layout
        // relations removes it.
        ExpenseItemUtils.saveLayOutRelation(new Object[] {e1}, new Object[] {501L});
        assertEquals(1, QueryServiceHelper.query("er_expenseitemlayout", "layout", null).size());
        ExpenseItemUtils.deleteLayOutRelation4ExpenseItem(new Object[] {e1});
        assertTrue(QueryServiceHelper.query("er_expenseitemlayout", "layout", null).isEmpty());
        // Saving with nothing selected removes e1's links and sets relbilltype to the empty
        // string.
        list.clearSelection();
        ExpenseItemUtils.saveRelation4ExpenseItem(new Object[] {e1}, view);
        assertTrue(linked(e1).isEmpty());
        assertEquals("", relBillType(e1));
    }

    @Test
    void pagesOpenInTheMainTabWithCaptionCallbackAndParameters() {
        FormView view = Forms.form("er_expenseitemedit").open();
        // showPage opens forms through the plugin, so the plugin must be bound to the view whose
        // shown forms are inspected.
        AbstractFormPlugin plugin = new AbstractFormPlugin();
        plugin.setView(view);
        Map<String, Object> param = new HashMap<>();
        param.put(ExpenseItemUtils.FORM_ID, "er_expenseitemedit");
        param.put(ExpenseItemUtils.FORM_TYPE, "7");
        param.put(ExpenseItemUtils.FORM_NAME, "费用项目");
        param.put(ExpenseItemUtils.NEED_CALLBACK, true);
        param.put(ExpenseItemUtils.CUSTOM_PARAM, Map.of("org", 1L));
        ExpenseItemUtils.showPage(param, plugin);
        param.put(ExpenseItemUtils.FORM_TYPE, "1");
        param.put(ExpenseItemUtils.SHOW_TYPE, ShowType.Modal);
        param.remove(ExpenseItemUtils.NEED_CALLBACK);
        ExpenseItemUtils.showPage(param, plugin);
        param.put(ExpenseItemUtils.FORM_TYPE, "2");
        ExpenseItemUtils.showPage(param, plugin);

        // Three calls record only two forms. The first is a BaseShowParameter in a new tab
        // targeting _submaintab_, carrying the custom org param and a close callback whose action
        // id is the form id; the second is modal without a callback.
        List<FormShowParameter> shown = view.getShownForms();
        assertEquals(2, shown.size());
        FormShowParameter base = shown.get(0);
        assertTrue(base instanceof BaseShowParameter);
        assertEquals(List.of("er_expenseitemedit", "费用项目", ShowType.NewTabPage, "_submaintab_", 1L, "er_expenseitemedit"),
            Arrays.asList(base.getFormId(), base.getCaption(), base.getOpenStyle().getShowType(), base.getOpenStyle().getTargetKey(),
                base.getCustomParams().get("org"), base.getCloseCallBack().getActionId()));
        assertEquals(ShowType.Modal, shown.get(1).getOpenStyle().getShowType());
        assertArrayEquals(new Object[] {null}, new Object[] {shown.get(1).getCloseCallBack()});
    }
}
