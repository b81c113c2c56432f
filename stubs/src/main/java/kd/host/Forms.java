// The host's part for forms and lists: a form's layout and plug-ins as metadata would hold them (plug-in
// classes by name, fields by entry, controls), opening it on new, given or stored data, and the user's actions.
// Field specs are "name" (text), "name:bool", "name:decimal", "name:int", "name:long", "name:date",
// "name:datetime", "name:combo:A=caption,B=caption", or "name:<entity>" for a base-data reference and
// "name:<entity>[]" for several.
package kd.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class Forms {
    private final String formId;
    private String entity;
    private final List<String> plugins = new ArrayList<>();
    private final List<Control> controls = new ArrayList<>();
    private final Map<String, Object> values = new LinkedHashMap<>();
    private FormShowParameter parameter;
    private boolean list;
    private boolean tree;
    private final List<FilterColumn> filterColumns = new ArrayList<>();

    private Forms(String formId) {
        this.formId = formId;
        this.entity = formId;
    }

    /** A bill or base-data form; its entity is the form's key unless entity(...) names another. */
    public static Forms form(String formId) {
        return new Forms(formId);
    }

    /** A list of a bill entity. */
    public static Forms list(String billFormId) {
        Forms f = new Forms(billFormId);
        f.list = true;
        return f;
    }

    /** A list with a group tree. */
    public static Forms treeList(String billFormId) {
        Forms f = list(billFormId);
        f.tree = true;
        return f;
    }

    private final Map<String, String> operationTypes = new LinkedHashMap<>();

    /** An operation key of the form and its type ("newentry", "insertentry", "deleteentry", "refresh", ...). */
    public Forms operation(String operateKey, String type) {
        operationTypes.put(operateKey, type);
        return this;
    }

    /** Binds plug-ins by class name, as the form's metadata would. */
    public Forms plugins(Class<?>... classes) {
        for (Class<?> c : classes) {
            plugins.add(c.getName());
        }
        return this;
    }

    /** Header fields. */
    public Forms header(String... specs) {
        return fields(type(), specs);
    }

    /** An entry and the fields of its rows. */
    public Forms entry(String entryKey, String... specs) {
        return fields(rows(type(), entryKey, false), specs);
    }

    /** A sub-entry of an entry's rows and the fields of its rows. */
    public Forms subEntry(String entryKey, String subKey, String... specs) {
        return fields(rows(rows(type(), entryKey, false), subKey, true), specs);
    }

    /** The row type of an entry (or sub-entry) of the owner, registered at first use. */
    private static DynamicObjectType rows(DynamicObjectType owner, String key, boolean sub) {
        IDataEntityProperty p = owner.getProperty(key);
        if (sub ? !(p instanceof SubEntryProp) : !(p instanceof EntryProp)) {
            owner.addProperty(sub ? new SubEntryProp(key, owner.getEntryType(key)) : new EntryProp(key, owner.getEntryType(key)));
        }
        return ((EntryProp) owner.getProperty(key)).getDynamicCollectionItemPropertyType();
    }

    private Forms fields(DynamicObjectType rows, String... specs) {
        for (String s : specs) {
            register(rows, s);
        }
        return this;
    }

    /** Controls that the layout makes with a kind of their own (tabs, combos, texts with buttons, ...). */
    public Forms controls(Control... made) {
        controls.addAll(List.of(made));
        return this;
    }

    /** Controls the runtime layout shows. */
    public Forms shown(String... keys) {
        FormMetadata meta = (FormMetadata) MetadataDao.readRuntimeMeta(entity, kd.bos.metadata.dao.MetaCategory.Form);
        for (String k : keys) {
            meta.getItems().add(new ControlAp<>(k, "init,new,edit,view"));
        }
        MetadataDao.register(meta);
        return this;
    }

    /** A value a new record starts with (the form's default). */
    public Forms initValue(String key, Object value) {
        values.put(key, value);
        return this;
    }

    /** Opens with this show parameter (the one a parent form showed, with its custom parameters). */
    public Forms with(FormShowParameter p) {
        this.parameter = p;
        return this;
    }

    public Forms param(String key, Object value) {
        parameter().setCustomParam(key, value);
        return this;
    }

    /** Opens as a child of the parent view. */
    public Forms parent(FormView parent) {
        parameter().setParentPageId(parent.getPageId());
        parameter().setParentFormId(parent.getFormId());
        return this;
    }

    public Forms filterColumns(FilterColumn... columns) {
        filterColumns.addAll(List.of(columns));
        return this;
    }

    private FormShowParameter parameter() {
        if (parameter == null) {
            parameter = list ? new ListShowParameter() : new BaseShowParameter();
        }
        return parameter;
    }

    private MainEntityType type() {
        FormMetadataCache.register(formId, entity);
        return EntityMetadataCache.getDataEntityType(entity);
    }

    private static void register(DynamicObjectType owner, String spec) {
        String[] p = spec.split(":", 2);
        String name = p[0];
        String kind = p.length > 1 ? p[1] : "text";
        DynamicProperty prop;
        switch (kind) {
            case "text": prop = new TextProp(); prop.setName(name); break;
            case "date": prop = new DateProp(); prop.setName(name); break;
            case "bool": prop = new FieldProp(name, Boolean.class); break;
            case "decimal": prop = new FieldProp(name, BigDecimal.class); break;
            case "int": prop = new IntegerProp(); prop.setName(name); break;
            case "datetime": prop = new DateTimeProp(); prop.setName(name); break;
            case "long": prop = new FieldProp(name, Long.class); break;
            default:
                if (kind.startsWith("combo")) {
                    ComboProp combo = new ComboProp(name);
                    for (String item : kind.substring(5).replaceFirst("^:", "").split(",")) {
                        if (item.contains("=")) {
                            combo.getComboItems().add(new ValueMapItem(item.substring(0, item.indexOf('=')),
                                    new LocaleString(item.substring(item.indexOf('=') + 1))));
                        }
                    }
                    prop = combo;
                    break;
                }
                prop = kind.endsWith("[]") ? new MulBasedataProp(name, kind.substring(0, kind.length() - 2))
                        : new BasedataProp(name, kind);
        }
        prop.setDisplayName(new LocaleString(name));
        owner.addProperty(prop);
    }

    // ---- opening

    /** Opens the form on a new record (status ADDNEW). */
    public FormView open() {
        return open((DynamicObject) null);
    }

    /** Opens the form on a stored record (status EDIT). */
    public FormView openPk(Object pk) {
        return open(BusinessDataServiceHelper.loadSingle(pk, entity));
    }

    /** Opens the form on the data: new when null, else as the record (EDIT when it has an id). */
    public FormView open(DynamicObject data) {
        if (list) {
            return openList();
        }
        boolean isNew = data == null || DynamicObject.toLong(data.getPkValue()) == 0L;
        FormShowParameter p = parameter();
        if (p instanceof BillShowParameter) {
            ((BillShowParameter) p).setBillStatus(isNew ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
            ((BillShowParameter) p).setPkId(isNew ? null : data.getPkValue());
        }
        FormView view = newView(isNew ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        BaseModel model = (BaseModel) view.getModel();
        model.beginInit();
        model.setDataEntity(data == null ? new DynamicObject(model.getDataEntityType()) : data);
        if (data == null) {
            values.forEach((k, v) -> model.setValue(k, v));
        }
        EventObject e = new EventObject(view);
        if (data == null) {
            // The new record's defaults are set while the model is still initialising: no change events.
            view.fire(pl -> pl.afterCreateNewData(e));
            model.endInit();
        } else {
            model.endInit();
            view.fire(pl -> pl.afterLoadData(e));
        }
        view.bindData();
        model.setDataChanged(false);
        return view;
    }

    /** A view of the form in the status, with its layout and plug-ins, which get initialize and registerListener. */
    private FormView newView(OperationStatus status) {
        FormShowParameter p = parameter();
        p.setFormId(formId);
        p.setStatus(status);
        FormView view = new FormView(p, new BaseModel(type()));
        bind(view);
        EventObject e = new EventObject(view);
        view.fire(AbstractFormPlugin::initialize);
        view.fire(pl -> pl.registerListener(e));
        return view;
    }

    /** The layout's operation types, controls and plug-ins enter the view. */
    private void bind(FormView view) {
        operationTypes.forEach(view::setOperationType);
        for (Control c : controls) {
            view.addControl(c);
        }
        for (String name : plugins) {
            view.addPlugin((AbstractFormPlugin) TypesContainer.createInstance(name));
        }
    }

    /** Opens the list: its rows come from the store with the plug-ins' filters. */
    public AbstractListView openList() {
        ListShowParameter p = (ListShowParameter) parameter();
        p.setFormId(tree ? "bos_treelist" : "bos_list");
        p.setBillFormId(formId);
        MainEntityType type = type();
        AbstractListView view = tree ? new TreeListView(p, new BaseModel(type)) : new ListView(p, new BaseModel(type));
        bind(view);
        view.open(filterColumns);
        return view;
    }

    /** Copies the record into a new form of the same layout (status ADDNEW). */
    public FormView copy(FormView source) {
        FormView view = newView(OperationStatus.ADDNEW);
        BaseModel model = (BaseModel) view.getModel();
        DynamicObject src = source.getModel().getDataEntity(true);
        DynamicObject copy = (DynamicObject) OrmUtils.clone(src, src.getDynamicObjectType(), false, true);
        model.beginInit();
        model.setDataEntity(copy);
        model.endInit();
        view.fire(pl -> pl.afterCopyData(new EventObject(model)));
        view.bindData();
        return view;
    }

    // ---- the user's actions

    /** The user types or picks a value: beforeFieldPostBack (a plug-in may refuse it), then the value is set. */
    public static boolean edit(FormView view, String key, Object value) {
        return edit(view, key, value, -1);
    }

    public static boolean edit(FormView view, String key, Object value, int row) {
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(view.getControl(key), key, value, row);
        view.fire(p -> p.beforeFieldPostBack(e));
        if (e.isCancel()) {
            return false;
        }
        String entry = ((BaseModel) view.getModel()).entryOf(key);
        if (entry != null && row >= 0) {
            ((EntryGrid) view.getControl(entry)).selectRows(row);
        }
        view.getModel().setValue(key, value, row);
        return true;
    }

    /** The user clicks a button or a text field's button. */
    public static void click(FormView view, String key) {
        view.getControl(key).click();
    }

    /** The user clicks a toolbar item; the item's operation (if any) runs unless a plug-in cancelled. */
    public static OperationResult itemClick(FormView view, String itemKey, String operationKey) {
        List<Toolbar> bars = view.getToolbars();
        boolean go = true;
        for (Toolbar bar : bars) {
            go &= bar.itemClick(itemKey, operationKey);
        }
        return go && operationKey != null ? view.invokeOperation(operationKey) : null;
    }

    /** The user runs an operation (entry-row operations on the given entry). */
    public static OperationResult operate(FormView view, String operationKey) {
        return view.operate(operationKey, null, null);
    }

    public static OperationResult operate(FormView view, String operationKey, String entryKey, int... rows) {
        if (rows.length > 0) {
            EntryGrid grid = view.getControl(entryKey);
            grid.selectRows(rows, rows[0]);
        }
        return view.operate(operationKey, entryKey, null);
    }

    /** The user clicks the F7 button of a base-data field: the event with the list the plug-ins prepared. */
    public static BeforeF7SelectEvent f7(FormView view, String key) {
        return f7(view, key, -1);
    }

    public static BeforeF7SelectEvent f7(FormView view, String key, int row) {
        BasedataEdit edit = view.getControl(key);
        return edit.beforeF7Select(row);
    }

    /** The rows an F7 list would show: its entity's stored rows under all the filters it was given. */
    public static DynamicObject[] f7Rows(BeforeF7SelectEvent e) {
        ListShowParameter p = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> filters = new ArrayList<>(p.getListFilterParameter().allFilters());
        filters.addAll(e.getCustomQFilters());
        return BusinessDataServiceHelper.load(p.getBillFormId(), "id", filters.toArray(new QFilter[0]));
    }

    /** The last form the view showed. */
    public static FormShowParameter lastShown(FormView view) {
        List<FormShowParameter> shown = view.getShownForms();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** The user closes the form the view showed last, which gave back the data. */
    public static void closeChild(FormView view, Object returnData) {
        view.closedCallBack(lastShown(view), returnData);
    }

    /** The user picks the org in a base-data list's org selector: the list keeps it as "createOrg". */
    public static void selectOrg(AbstractListView list, Object orgId) {
        list.getPageCache().put("createOrg", String.valueOf(orgId));
    }

    /** The user answers the confirm box of a callback id. */
    public static void confirm(FormView view, String callBackId, MessageBoxResult result) {
        view.answerConfirm(callBackId, result);
    }

    /** The user selects a tab page. */
    public static void selectTab(FormView view, String tabKey, String pageKey) {
        ((Tab) view.getControl(tabKey)).select(pageKey);
    }

    /** The user clicks a grid cell. */
    public static void cellClick(FormView view, String gridKey, int row, String fieldKey) {
        ((EntryGrid) view.getControl(gridKey)).cellClick(row, fieldKey);
    }

    /** The user clicks a hyperlink on an entry row's field. */
    public static void hyperLinkClick(FormView view, String gridKey, int row, String fieldKey) {
        ((EntryGrid) view.getControl(gridKey)).hyperLinkClick(row, fieldKey);
    }

    /** The client sends a custom event. */
    public static void customEvent(FormView view, String key, String eventName) {
        CustomEventArgs e = new CustomEventArgs(view, key, eventName);
        view.fire(p -> p.customEvent(e));
    }

    /**
     * Imports one record into a form: beforeImportData (a plug-in may refuse it), the values enter the model,
     * then afterImportData; the arguments of both come back for their messages.
     */
    public static Object[] importData(FormView view, Map<String, Object> sourceData) {
        BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(sourceData);
        view.fire(p -> p.beforeImportData(before));
        if (before.isCancel()) {
            return new Object[] {before, null};
        }
        BaseModel model = (BaseModel) view.getModel();
        model.beginInit();
        fill(model, -1, sourceData);
        model.endInit();
        ImportDataEventArgs after = new ImportDataEventArgs(sourceData);
        view.fire(p -> p.afterImportData(after));
        return new Object[] {before, after};
    }

    /** Imported values enter the model: references by id or number, entries as rows. */
    @SuppressWarnings("unchecked")
    private static void fill(BaseModel model, int row, Map<String, Object> source) {
        for (Map.Entry<String, Object> kv : source.entrySet()) {
            String key = kv.getKey();
            Object v = kv.getValue();
            if (model.getProperty(key) instanceof EntryProp && v instanceof List) {
                for (Object r : (List<Object>) v) {
                    fill(model, model.createNewEntryRow(key), (Map<String, Object>) r);
                }
            } else if (v instanceof Map) {
                Map<String, Object> ref = (Map<String, Object>) v;
                if (ref.get("id") != null) {
                    model.setValue(key, ref.get("id"), row);
                } else if (ref.get("number") != null) {
                    model.setItemValueByNumber(key, String.valueOf(ref.get("number")), row);
                }
            } else {
                model.setValue(key, v, row);
            }
        }
    }
}
