// Stands in for the host platform's class of that name: the grid of a list. Its rows are read from the store
// with the list's filters and those its set-filter listeners add; it keeps the user's selection.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;

public class BillList extends AbstractGrid {
    private String billFormId;
    private ListFilterParameter filterParameter = new ListFilterParameter();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final ListModel listModel = new ListModel();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentRow;
    private String orderBy;
    private ListDataProvider dataProvider;

    public BillList(String key, String billFormId) {
        super(key);
        this.billFormId = billFormId;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(billFormId);
    }

    public void setFilterParameter(ListFilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public ListModel getListModel() {
        return listModel;
    }

    /** The filters of the last query. */
    private final List<QFilter> lastFilters = new ArrayList<>();

    /**
     * Reads the rows again: the list's filters, then each set-filter listener (plug-ins first) adds its own; the rows
     * come through the provider the plug-ins choose.
     */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(filterParameter.allFilters());
        SetFilterEvent e = new SetFilterEvent(this, filters, filterParameter.getOrderBy());
        List<SetFilterListener> all = new ArrayList<>(listPlugins());
        all.addAll(setFilterListeners);
        all.forEach(l -> l.setFilter(e));
        lastFilters.clear();
        lastFilters.addAll(e.getQFilters());
        lastFilters.addAll(e.getCustomQFilters());
        orderBy = e.getOrderBy();
        // each load asks the plug-ins for the provider, handing in the one the list has
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(dataProvider);
        listPlugins().forEach(p -> p.beforeCreateListDataProvider(args));
        dataProvider = args.getListDataProvider();
        ListDataProvider source = dataProvider != null ? dataProvider : new ListDataProvider();
        DynamicObject[] rows = source.getData(billFormId, lastFilters, orderBy);
        listModel.getQueryResult().setCollection(new DynamicObjectCollection(getEntityType(), null, Arrays.asList(rows)));
        selectedRows = new ListSelectedRowCollection();
        currentRow = null;
    }

    /** The list plug-ins of the list form, in order. */
    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> found = new ArrayList<>();
        if (view instanceof AbstractListView) {
            for (Object p : ((AbstractListView) view).getPlugins()) {
                if (p instanceof AbstractListPlugin) {
                    found.add((AbstractListPlugin) p);
                }
            }
        }
        return found;
    }

    public DynamicObjectCollection getRows() {
        return listModel.getQueryResult().getCollection();
    }

    /** The user selects rows by their index in the list. */
    public void selectRows(int... rowIndexes) {
        DynamicObjectCollection rows = getRows();
        selectedRows = new ListSelectedRowCollection();
        for (int i : rowIndexes) {
            selectedRows.add(toSelected(rows.get(i), i));
        }
        currentRow = selectedRows.isEmpty() ? null : selectedRows.get(0);
        entryState.selectRow(rowIndexes);
        entryState.setFocusRow(rowIndexes.length == 0 ? -1 : rowIndexes[0]);
    }

    /** The user selects rows by their primary keys. */
    public void selectPks(Object... pks) {
        DynamicObjectCollection rows = getRows();
        List<Integer> idx = new ArrayList<>();
        for (Object pk : pks) {
            for (int i = 0; i < rows.size(); i++) {
                if (DynamicObject.sameId(rows.get(i).getPkValue(), pk)) {
                    idx.add(i);
                }
            }
        }
        selectRows(idx.stream().mapToInt(Integer::intValue).toArray());
    }

    private static ListSelectedRow toSelected(DynamicObject row, int index) {
        ListSelectedRow s = new ListSelectedRow(row.getPkValue());
        s.setRowKey(index);
        s.setNumber(row.containsProperty("number") ? row.getString("number") : row.getString("billno"));
        s.setName(row.getString("name"));
        return s;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public Object getFocusRowPkId() {
        return currentRow == null ? null : currentRow.getPrimaryKeyValue();
    }

    @Override
    public void clearSelection() {
        super.clearSelection();
        selectedRows = new ListSelectedRowCollection();
        currentRow = null;
    }

    /** The user clicks a row. */
    public void rowClick(int rowIndex) {
        selectRows(new int[] {rowIndex});
        ListRowClickEvent e = new ListRowClickEvent(this, currentRow);
        List<ListRowClickListener> all = new ArrayList<>(rowClickListeners);
        if (view instanceof AbstractListView) {
            for (Object p : ((AbstractListView) view).getPlugins()) {
                if (p instanceof ListRowClickListener && !all.contains(p)) {
                    all.add(0, (ListRowClickListener) p);
                }
            }
        }
        all.forEach(l -> l.listRowClick(e));
    }

    /** The user clicks a hyperlink cell of a row. */
    public void hyperLinkClick(int rowIndex, String fieldName) {
        selectRows(new int[] {rowIndex});
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, rowIndex);
        hyperLinkListeners.forEach(l -> l.hyperLinkClick(e));
        HyperLinkClickArgs args = new HyperLinkClickArgs(e, currentRow);
        listPlugins().forEach(p -> p.billListHyperLinkClick(args));
    }
}
