// Stands in for the host platform's class of that name: a list form. Its grid "billlistap" shows the rows of
// the bill entity; operations run on the selected rows; opening a row or a new bill asks the plug-ins first.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SearchClickEvent;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public abstract class AbstractListView extends FormView implements IListView {
    public static final String LIST_KEY = "billlistap";

    protected AbstractListView(ListShowParameter parameter, BaseModel model) {
        super(parameter, model);
        addControl(new BillList(LIST_KEY, parameter.getBillFormId()));
        getBillList().setFilterParameter(parameter.getListFilterParameter());
    }

    @Override
    public void addPlugin(AbstractFormPlugin plugin) {
        super.addPlugin(plugin);
        getToolbar("toolbarap").addItemClickListener(plugin);
    }

    public BillList getBillList() {
        return getControl(LIST_KEY);
    }

    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    public String getEntityTypeId() {
        return getBillFormId();
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    public Object getFocusRowPkId() {
        return getBillList().getFocusRowPkId();
    }

    @Override
    public void refresh() {
        getBillList().refresh();
    }

    @Override
    protected ListSelectedRowCollection selectedData() {
        return getSelectedRows();
    }

    /** The list's filter panel is built with these common filter columns. */
    public List<FilterColumn> initFilterContainer(List<FilterColumn> columns) {
        FilterContainerInitArgs args = new FilterContainerInitArgs(columns);
        fire(p -> ((AbstractListPlugin) p).filterContainerInit(args));
        return columns;
    }

    /** An F7 of the filter panel is about to open: the filters the plug-ins add. */
    public BeforeFilterF7SelectEvent filterF7(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName);
        fire(p -> ((AbstractListPlugin) p).filterContainerBeforeF7Select(e));
        return e;
    }

    /** The list's columns are made for these fields: the plug-ins may change them first. */
    public List<IListColumn> createListColumns(String... fieldKeys) {
        List<IListColumn> columns = new ArrayList<>();
        for (String key : fieldKeys) {
            columns.add(new ListColumn(key));
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(columns);
        fire(p -> ((AbstractListPlugin) p).beforeCreateListColumns(args));
        return columns;
    }

    /** The user searches with the filter panel: each field's value, then the list reads its rows again. */
    public void searchClick(Map<String, Object> fieldValues) {
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        fieldValues.forEach((field, value) -> custom.add(Map.of("FieldName", List.of(field),
                "Compare", List.of("="), "Value", List.of(value))));
        SearchClickEvent e = new SearchClickEvent(this, Map.of("customfilter", custom));
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(e);
        fire(p -> ((AbstractListPlugin) p).filterContainerSearchClick(args));
        refresh();
    }

    /** The user opens a row (pk) or a new bill (pk null): the plug-ins may change it. */
    public BillShowParameter showBill(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(getBillFormId());
        p.setPkId(pk);
        p.setBillStatus(pk == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        fire(pl -> ((AbstractListPlugin) pl).beforeShowBill(e));
        showForm(p);
        return p;
    }

    /** List operations run on the selected rows; then the list reads its rows again. */
    @Override
    protected OperationResult execute(String operateKey, String entryKey, FormOperate op) {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        switch (operateKey.toLowerCase()) {
            case "refresh":
                refresh();
                return result;
            case "new":
                showBill(null);
                return result;
            case "modify":
                showBill(getFocusRowPkId());
                return result;
            case "close":
                userClose();
                return result;
            default:
                break;
        }
        result = OperationServiceHelper.executeOperate(operateKey, getBillFormId(),
                op.getListSelectedData().getPrimaryKeyValues(), op.getOption());
        if (!result.isSuccess()) {
            showOperationResult(result);
        }
        refresh();
        return result;
    }

    /** Opens the list: plug-ins get initialize, registerListener, the filter panel and the first rows. */
    public void open(List<FilterColumn> filterColumns) {
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        initTree();
        initFilterContainer(filterColumns == null ? new ArrayList<>() : filterColumns);
        fire(p -> p.beforeBindData(new EventObject(this)));
        refresh();
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    /** A tree list builds its tree here, before the filter panel and the first rows. */
    protected void initTree() {
    }

    public List<DynamicObject> getRows() {
        return getBillList().getRows();
    }
}
