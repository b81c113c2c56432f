/*
 * Checks the cost type edit form, the list and the relation dialog plugins through kd.host.Forms.
 * setUp() stores an org whose accounting system has CNY as base currency, plus elements under two
 * element types. costTypeForm, list and dialog open screens under an app id, "sca" or "aca", and
 * the assertions show that the plugins behave differently for each. A relation is saved when the
 * dialog's answer map comes back to the form or list, and links() reads back the stored cost type
 * entries.
 */
package kd.bd.macc.formplugin.costtype;

import static kd.host.TestData.costType;
import static kd.host.TestData.id;
import static kd.host.TestData.save;
import static kd.host.TestData.withEntry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.host.Forms;
import kd.host.TestData;

class CostTypeFormsTest {

    private DynamicObject org;
    private DynamicObject cur;

    @BeforeEach
    void setUp() {
        TestData.reset();
        org = save("bos_org", "number", "O1");
        cur = save("bd_currency", "number", "CNY");
        // This accounting system row is where the forms take the default currency for createorg
        // from.
        save("bd_accountingsys_base", "baseacctorg", org, "basecurrrency", cur);
        DynamicObject et = save("cad_elementtype", "number", "ET001");
        save("cad_element", "number", "E2", "elementtype", et);
        save("cad_element", "number", "E1", "elementtype", et);
        // X1 belongs to ET002, so it never appears in the element entry, which is filled from
        // ET001.
        save("cad_element", "number", "X1", "elementtype", save("cad_elementtype", "number", "ET002"));
    }

    private static Forms costTypeForm(String appId) {
        BaseShowParameter p = new BaseShowParameter();
        p.setAppId(appId);
        return layout(Forms.form("cad_costtype").with(p).plugins(CostTypeEditPlugin.class));
    }

    /**
     * The same header fields, the two entries and the type combo are shared by the edit form and
     * the list.
     */
    private static Forms layout(Forms f) {
        return f.header("number", "name", "type", "status", "isupdate:bool", "issystem:bool", "isuseversion:bool",
                        "createorg:bos_org", "currency:bd_currency", "elementtype:cad_elementtype")
                .entry("elemententry", "element:cad_element")
                .entry("costtypeentry", "costtype:cad_costtype", "costtypeattr", "default:bool")
                .controls(new ComboEdit("type"));
    }

    /** Each stored cost type's links as "number>linked number:attr[*]", * on the default. */
    private static List<String> links() {
        List<String> out = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query("cad_costtype", "number,costtypeentry.costtype.number n,"
                + "costtypeentry.costtypeattr a,costtypeentry.default d", null, "number")) {
            // A cost type with no entry row comes back with an empty linked number and is skipped.
            if (!r.getString("n").isEmpty()) {
                out.add(r.getString("number") + ">" + r.getString("n") + ":" + r.getString("a") + (r.getBoolean("d") ? "*" : ""));
            }
        }
        // Sorting makes the expected lists independent of query order.
        out.sort(null);
        return out;
    }

    /**
     * Builds the dialog's return map in the same shape that getReturnData gives (see
     * relationDialogChecksAndAnswers), so the map can stand in for an answer when closeChild is
     * called.
     */
    private static Map<String, Object> answer(long id, long account, long plan, long sim, List<Long> sims) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("accountCost", account);
        map.put("planCost", plan);
        map.put("simulationCost", sim);
        map.put("mulsimulationCost", sims);
        return map;
    }

    @Test
    void newAccountingCostTypeIsSavedAndLinked() {
        long plan = id(costType("P", "2", org, "C"));
        long sim = id(costType("S", "1", org, "C"));
        FormView view = costTypeForm("sca").initValue("createorg", org).open();
        List<String> elements = new ArrayList<>();
        // A new form with createorg set fills elemententry with ET001's elements sorted by number:
        // E1, then E2.
        view.getModel().getEntryEntity("elemententry").forEach(r -> elements.add(r.getDynamicObject("element").getString("number")));
        assertEquals(List.of("E1", "E2"), elements);
        assertEquals(id(cur), view.getModel().getDataEntity().getLong("currency.id"));

        Forms.edit(view, "number", "A");
        // Setting type "0" turns isupdate on, and saving after it is turned off returns null with
        // one message.
        Forms.edit(view, "type", "0");
        assertEquals(Boolean.TRUE, view.getModel().getValue("isupdate"));
        Forms.edit(view, "isupdate", false);
        assertNull(Forms.itemClick(view, "bar_save", "save"));
        assertEquals(List.of("核算成本属性下必须勾选“允许更新”。"), view.getMessages());
        Forms.edit(view, "isupdate", true);
        assertTrue(Forms.itemClick(view, "bar_save", "save").isSuccess());

        // A successful save opens cad_costtypesetting with the type and currency, and closing it
        // with the answer links A to P and S.
        long id = view.getModel().getDataEntity().getLong("id");
        FormShowParameter dialog = Forms.lastShown(view);
        assertEquals("cad_costtypesetting", dialog.getFormId());
        assertEquals("0", dialog.getCustomParam("type"));
        assertEquals(id(cur), (Long) dialog.getCustomParam("currey"));
        Forms.closeChild(view, answer(id, id, plan, sim, List.of(sim)));
        // Each pair is linked both ways: A and P mark S as the default (*), P links back to A with
        // "0", and S links to A and P without a default.
        assertEquals(List.of("A>P:2", "A>S:1*", "P>A:0", "P>S:1*", "S>A:0", "S>P:2"), links());
    }

    private AbstractListView list(String appId) {
        ListShowParameter p = new ListShowParameter();
        p.setAppId(appId);
        return layout(Forms.list("cad_costtype").with(p).plugins(CostTypeListEditPlugin.class)).openList();
    }

    private static List<String> rows(AbstractListView list) {
        return list.getRows().stream().map(r -> QueryServiceHelper.queryOne("cad_costtype", "number",
                new QFilter[] {new QFilter("id", "=", r.getPkValue())}).getString("number")).sorted().toList();
    }

    @Test
    void listRelationOnOneRowSavesTheAnswer() {
        // AC, stored with id 1, is not among the listed rows.
        costType("AC", "0", org, "C", "id", 1L);
        DynamicObject a = costType("A", "0", org, "C", "currency", cur);
        long plan = id(costType("P", "2", org, "C"));
        DynamicObject s = costType("S", "1", org, "C");
        AbstractListView list = list("sca");
        assertEquals(List.of("A", "P", "S"), rows(list));
        // In the sca list the isupdate column gets visibility 0xff.
        assertEquals(0xff, list.createListColumns("type", "isupdate").get(1).getVisible());
        list.searchClick(Map.of("useorg.id", id(org)));

        // Two selected rows, and then a simulation type alone, are each refused with a message,
        // and neither opens a dialog.
        list.getBillList().selectPks(a.getPkValue(), plan);
        Forms.operate(list, "relation");
        list.getBillList().selectPks(s.getPkValue());
        Forms.operate(list, "relation");
        assertEquals(List.of("仅支持选中一条数据进行关联操作。", "模拟成本不支持关联操作，请选择核算成本关联对应的模拟成本。"), list.getMessages());
        assertNull(Forms.lastShown(list));

        // A single accounting type opens the dialog with useorg as a string and the currency, and
        // the answer is saved as the same six links as in the form case.
        list.getBillList().selectPks(a.getPkValue());
        Forms.operate(list, "relation");
        FormShowParameter dialog = Forms.lastShown(list);
        assertEquals("cad_costtypesetting", dialog.getFormId());
        assertEquals(String.valueOf(id(org)), dialog.getCustomParam("useorg"));
        assertEquals(id(cur), (Long) dialog.getCustomParam("currey"));
        Forms.closeChild(list, answer(id(a), id(a), plan, id(s), List.of(id(s))));
        assertEquals(List.of("A>P:2", "A>S:1*", "P>A:0", "P>S:1*", "S>A:0", "S>P:2"), links());

        // On reopening, the dialog receives the stored plan cost; answering with plan 0 removes
        // P's links and leaves only A and S linked to each other.
        list.getBillList().selectPks(a.getPkValue());
        Forms.operate(list, "relation");
        assertEquals(plan, (Long) Forms.lastShown(list).getCustomParam("plancost"));
        Forms.closeChild(list, answer(id(a), id(a), 0L, id(s), List.of(id(s))));
        assertEquals(List.of("A>S:1*", "S>A:0"), links());
    }

    @Test
    void acaListShowsPlanAndDefaultSimulationTypes() {
        // A and S2 are left out of the aca list: it shows the plan types P and P2 and S, which P
        // marks as its default simulation.
        DynamicObject a = costType("A", "0", org, "C");
        DynamicObject p = costType("P", "2", org, "C");
        DynamicObject s = costType("S", "1", org, "C");
        costType("P2", "2", org, "C");
        link(p, a, "0", false);
        link(p, s, "1", true);
        DynamicObject s2 = costType("S2", "1", org, "C");
        link(s2, a, "0", false);
        link(s, p, "2", false);
        AbstractListView list = list("aca");
        assertEquals(List.of("P", "P2", "S"), rows(list));
        // In aca the first column cannot be ordered or filtered, and isupdate is hidden.
        List<IListColumn> columns = list.createListColumns("type", "isupdate");
        assertFalse(((ListColumn) columns.get(0)).isColumnOrderAndFilter());
        assertEquals(0, columns.get(1).getVisible());

        list.getBillList().selectPks(s.getPkValue());
        Forms.operate(list, "relation");
        assertEquals(List.of("模拟成本不支持关联操作，请选择计划成本关联对应的模拟成本。"), list.getMessages());
        // For plan type P the aca dialog is prefilled from P's links: A as account cost, S as the
        // default simulation, and S alone as the multi-select value.
        list.getBillList().selectPks(p.getPkValue());
        Forms.operate(list, "relation");
        FormShowParameter dialog = Forms.lastShown(list);
        assertEquals("cad_costtypesettingforaca", dialog.getFormId());
        assertEquals(id(a), (Long) dialog.getCustomParam("accountcost"));
        assertEquals(id(s), (Long) dialog.getCustomParam("simulationcost"));
        assertEquals(List.of(id(s)), dialog.getCustomParam("mulsimulationcost"));
    }

    /**
     * Appends one entry to owner and saves it; only owner gets the link, not the reverse.
     */
    private static void link(DynamicObject owner, DynamicObject to, String attr, boolean isDefault) {
        save(withEntry(owner, "costtypeentry", "costtype", to, "costtypeattr", attr, "default", isDefault));
    }

    /**
     * type and id are taken from self, and any further params follow as alternating name and
     * value, so params needs an even length.
     */
    private static FormView dialog(String appId, DynamicObject self, Object... params) {
        BaseShowParameter p = new BaseShowParameter();
        p.setAppId(appId);
        Forms f = Forms.form("cad_costtypesetting").with(p).plugins(CostTypeSettingEditPlugin.class)
                .header("accountcost:cad_costtype", "plancost:cad_costtype", "simulationcost:cad_costtype",
                        "mulsimulationcost:cad_costtype[]")
                .controls(new Button("btnok"), new BasedataEdit("accountcost", "cad_costtype"),
                        new BasedataEdit("plancost", "cad_costtype"), new BasedataEdit("simulationcost", "cad_costtype"),
                        new MulBasedataEdit("mulsimulationcost", "cad_costtype"))
                .param("type", self.getString("type")).param("id", self.getPkValue());
        for (int i = 0; i < params.length; i += 2) {
            f.param((String) params[i], params[i + 1]);
        }
        return f.open();
    }

    @Test
    void relationDialogChecksAndAnswers() {
        DynamicObject a = costType("A", "0", org, "C", "currency", cur);
        DynamicObject p = costType("P", "2", org, "C", "currency", cur);
        DynamicObject s = costType("S", "1", org, "C", "currency", cur);
        DynamicObject s2 = costType("S2", "1", org, "C", "currency", cur);
        // S3 is the only simulation type without the currency, and it is the only one that the F7
        // leaves out.
        costType("S3", "1", org, "C");
        link(costType("B", "0", org, "C", "currency", cur), s2, "1", false);
        // A plan cost calc log row exists for P, and plancost comes up disabled along with
        // accountcost, which holds A itself.
        save("sca_plancostcalclog", "plancosttype", p);
        FormView dlg = dialog("sca", a, "currey", id(cur), "useorg", String.valueOf(id(org)), "plancost", id(p),
                "simulationcost", id(s), "mulsimulationcost", new ArrayList<>(List.of(id(s))));
        assertEquals(id(a), dlg.getModel().getDataEntity().getLong("accountcost.id"));
        assertFalse(dlg.isEnabled("accountcost"));
        assertFalse(dlg.isEnabled("plancost"));
        List<String> offered = new ArrayList<>();
        for (DynamicObject r : Forms.f7Rows(Forms.f7(dlg, "mulsimulationcost"))) {
            offered.add(QueryServiceHelper.queryOne("cad_costtype", "number", new QFilter[] {new QFilter("id", "=", r.getPkValue())}).getString("number"));
        }
        offered.sort(null);
        assertEquals(List.of("S", "S2"), offered);

        // The first OK is refused because the default S is not among the selected types; the
        // second is refused because S2 is already linked under B. In both cases the dialog stays
        // open.
        Forms.edit(dlg, "mulsimulationcost", new Object[] {id(s2)});
        Forms.click(dlg, "btnok");
        Forms.edit(dlg, "mulsimulationcost", new Object[] {id(s), id(s2)});
        Forms.click(dlg, "btnok");
        assertEquals(List.of("默认模拟成本“编码：S；名称：S”需包含在模拟成本中。",
                "模拟成本类型“编码：S2、名称：S2”在核算成本类型“编码：B、名称：B”下存在，请先在对应核算成本类型下删除该模拟成本类型。"),
                dlg.getMessages());
        assertFalse(dlg.isClosed());
        // With only S selected the dialog closes and returns A as id and account, P as plan and S
        // as the simulation.
        Forms.edit(dlg, "mulsimulationcost", new Object[] {id(s)});
        Forms.click(dlg, "btnok");
        assertTrue(dlg.isClosed());
        assertEquals(answer(id(a), id(a), id(p), id(s), List.of(id(s))), dlg.getReturnData());
    }

    @Test
    void editScreenLocksAndNarrowsByStateAndApp() {
        DynamicObject a = costType("A", "0", org, "C");
        DynamicObject s = costType("S", "1", org, "C");
        DynamicObject s2 = costType("S2", "1", org, "C");
        // P has "A" as its fourth argument, is a system type and has a resource rate row; it links
        // A, S (default) and S2.
        DynamicObject p = costType("P", "2", org, "A", "issystem", true);
        link(p, a, "0", false);
        link(p, s, "1", true);
        link(p, s2, "1", false);
        save("cad_resourcerate", "costtype", p);
        FormView view = costTypeForm("aca").openPk(p.getPkValue());
        // Opening P in aca offers only types "1" and "2", hides default, locks currency and
        // isuseversion, and shows only the default simulation S in the entry.
        assertEquals(List.of("1", "2"), ((ComboEdit) view.getControl("type")).getComboItems().stream().map(i -> i.getValue()).toList());
        assertFalse(view.isVisible("default"));
        assertFalse(view.isEnabled("currency"));
        assertFalse(view.isEnabled("isuseversion"));
        assertEquals(List.of("S"), view.getModel().getEntryEntity("costtypeentry").stream()
                .map(r -> r.getDynamicObject("costtype").getString("number")).toList());

        // Editing B in sca leaves currency enabled and default visible, and switching the type to
        // "1" turns isupdate off.
        DynamicObject b = costType("B", "0", org, "A");
        view = costTypeForm("sca").openPk(b.getPkValue());
        assertTrue(view.isEnabled("currency"));
        assertTrue(view.isVisible("default"));
        Forms.edit(view, "type", "1");
        assertEquals(Boolean.FALSE, view.getModel().getValue("isupdate"));

        DynamicObject org2 = save("bos_org", "number", "O2");
        // org2 has no accounting system, so choosing it clears the currency, and choosing org
        // again restores CNY.
        view = costTypeForm("sca").open();
        Forms.edit(view, "createorg", org2);
        assertNull(view.getModel().getValue("currency"));
        Forms.edit(view, "createorg", org);
        assertEquals(id(cur), view.getModel().getDataEntity().getLong("currency.id"));
    }

    @Test
    void relationDialogRefusesPlanBoundElsewhereAndAcaDropsSimulations() {
        DynamicObject a = costType("A", "0", org, "C");
        DynamicObject p = costType("P", "2", org, "C");
        DynamicObject s = costType("S", "1", org, "C");
        // P is already linked as a plan under A2, so choosing it as A's plan is refused and the
        // dialog stays open.
        link(costType("A2", "0", org, "C"), p, "2", false);
        FormView dlg = dialog("sca", a, "plancost", id(p));
        Forms.click(dlg, "btnok");
        assertEquals(List.of("P已被“A2/A2”成本类型绑定，请选择其他成本类型。"), dlg.getMessages());
        assertFalse(dlg.isClosed());

        // The aca dialog for P returns account cost 0, simulation 0 and an empty simulation list,
        // dropping the S that was passed in.
        dlg = dialog("aca", p, "mulsimulationcost", new ArrayList<>(List.of(id(s))));
        Forms.click(dlg, "btnok");
        assertEquals(answer(id(p), 0L, id(p), 0L, List.of()), dlg.getReturnData());
    }
}
