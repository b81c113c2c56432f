// Stands in for the host platform's class of that name: a form as the web client shows it. It holds the
// model, the controls by key, the page cache and the plug-ins, sends the user's actions to them, and records
// what the plug-ins asked of the client (messages, confirms, forms shown, visibility, locks, returned data).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.PageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.base.BaseModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView, IClientViewProxy {
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();

    protected final FormShowParameter parameter;
    protected final BaseModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final PageCache pageCache = new PageCache();

    // What the plug-ins asked of the client.
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Object[]> confirms = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> mustInput = new HashMap<>();
    private final Map<String, String> captions = new HashMap<>();
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter parameter, BaseModel model) {
        this.parameter = parameter;
        this.model = model;
        VIEWS.put(parameter.getPageId(), this);
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
        if (model != null) {
            model.addDataModelChangeListener(plugin);
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** Sends an event to each plug-in in turn. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey().toLowerCase(), control);
    }

    // ---- IFormView

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return FormMetadataCache.getFormConfig(parameter.getFormId()).getEntityTypeId();
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /** A control by key; one the layout did not name is made as the field or entry it shows would make it. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        Control c = controls.get(key.toLowerCase());
        if (c == null) {
            c = newControl(key);
            addControl(c);
        }
        return (T) c;
    }

    protected Control newControl(String key) {
        if (model != null) {
            IDataEntityProperty p = model.getProperty(key);
            if (p instanceof SubEntryProp) {
                return new SubEntryGrid(key);
            }
            if (p instanceof EntryProp) {
                return new EntryGrid(key);
            }
            if (p instanceof BasedataProp) {
                return new BasedataEdit(key, ((BasedataProp) p).getBaseEntityId());
            }
            if (p != null) {
                return new FieldEdit(key);
            }
        }
        return new Button(key);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k.toLowerCase(), value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enabled.put(k.toLowerCase(), value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String k : keys) {
            enabled.put(k.toLowerCase() + "#" + row, value);
        }
    }

    public void setMustInput(String key, boolean value) {
        mustInput.put(key.toLowerCase(), value);
    }

    public void setCaption(String key, String caption) {
        captions.put(key.toLowerCase(), caption);
    }

    /** Whether a control shows: as last set, visible unless hidden. */
    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key.toLowerCase()));
    }

    /** Whether a control (at a row) is editable: the row's lock, else the control's, else editable. */
    public boolean isEnabled(String key, int row) {
        Boolean atRow = enabled.get(key.toLowerCase() + "#" + row);
        return atRow != null ? atRow : isEnabled(key);
    }

    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(enabled.get(key.toLowerCase()));
    }

    public boolean isMustInput(String key) {
        return Boolean.TRUE.equals(mustInput.get(key.toLowerCase()));
    }

    public String getCaption(String key) {
        return captions.get(key.toLowerCase());
    }

    /**
     * Does nothing in this stub, so tests read the model directly; the host's view sends the
     * control's current value to the client page.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    /**
     * Only appended to the list read by getMessages, where the host shows it on the client; tip,
     * error and success texts share that list, so their kinds are not told apart.
     */
    @Override
    public void showTipNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add(message);
    }

    public void showOperationResult(OperationResult result) {
        if (result.getMessage() != null && !result.getMessage().isEmpty()) {
            messages.add(result.getMessage());
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
    }

    /** The messages, tips and notifications shown, in order. */
    public List<String> getMessages() {
        return messages;
    }

    /**
     * Recorded instead of shown: the entry waits in getConfirms until answerConfirm plays the
     * user's click and fires confirmCallBack.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(new Object[] {message, options, listener});
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        confirms.add(new Object[] {message, options, listener});
    }

    @Override
    public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        // The title is dropped in this stub; only the message, options and listener are kept.
        confirms.add(new Object[] {message, options, listener});
    }

    /** The confirm boxes shown and not answered yet: message, options, listener. */
    public List<Object[]> getConfirms() {
        return confirms;
    }

    /** The user answers the confirm box of a callback id (OK answers Yes). */
    public void answerConfirm(String callBackId, MessageBoxResult result) {
        for (Object[] c : new ArrayList<>(confirms)) {
            ConfirmCallBackListener l = (ConfirmCallBackListener) c[2];
            if (l != null && callBackId.equals(l.getCallBackId())) {
                confirms.remove(c);
                MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, result);
                fire(p -> {
                    if (l.getPlugin() == null || l.getPlugin() == p) {
                        p.confirmCallBack(e);
                    }
                });
                return;
            }
        }
        throw new IllegalStateException("no confirm box " + callBackId);
    }

    /**
     * Only recorded, with the parent ids set; no child view is built here, so closedCallBack has
     * to be called to play the child's return.
     */
    @Override
    public void showForm(FormShowParameter child) {
        child.setParentPageId(getPageId());
        child.setParentFormId(getFormId());
        shownForms.add(child);
    }

    /** The forms opened, in order. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The user closes a child form that gave back the data: its close callback reaches the plug-in. */
    public void closedCallBack(FormShowParameter child, Object data) {
        if (child.getCloseCallBack() == null) {
            return;
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, child.getCloseCallBack().getActionId(), data);
        e.setView(VIEWS.get(child.getPageId()));
        Object target = child.getCloseCallBack().getPlugin();
        fire(p -> {
            if (target == null || target == p) {
                p.closedCallBack(e);
            }
        });
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        FormView parent = (FormView) getParentView();
        if (parent != null) {
            parent.closedCallBack(parameter, returnData);
        }
    }

    /** The user closes the form: plug-ins hear of it first. */
    public void userClose() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        close();
    }

    public boolean isClosed() {
        return closed;
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    public IFormView getParentView() {
        return getView(parameter.getParentPageId());
    }

    @Override
    public <T> T getService(Class<T> type) {
        if (type.isInstance(pageCache)) {
            return type.cast(pageCache);
        }
        return type.isInstance(this) ? type.cast(this) : null;
    }

    /**
     * Ignored in this stub; the host passes the call on to the control's client-side method.
     */
    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
    }

    // ---- operations

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return operate(operateKey, null, option);
    }

    /**
     * Always empty here, so a form's operations see no list selection.
     */
    protected ListSelectedRowCollection selectedData() {
        return new ListSelectedRowCollection();
    }

    /**
     * Runs a form operation: beforeDoOperation (a plug-in may cancel), the operation (entry-row operations on
     * the model, refresh and close on the form, the rest as the entity's operation on the form's data), then
     * afterDoOperation with the result.
     */
    public OperationResult operate(String operateKey, String entryKey, OperateOption option) {
        FormOperate op = new FormOperate(operateKey, operateKey, this);
        op.setListSelectedData(selectedData());
        if (option != null) {
            option.getVariables().forEach(op.getOption()::setVariableValue);
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
            if (before.isCancel()) {
                OperationResult refused = new OperationResult();
                refused.setSuccess(false);
                return refused;
            }
        }
        OperationResult result = execute(operateKey, entryKey, op);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    private final Map<String, String> operationTypes = new HashMap<>();

    /** Host's part: the type of an operation key (as "newentry", "deleteentry"), as metadata would hold it. */
    public void setOperationType(String operateKey, String type) {
        operationTypes.put(operateKey.toLowerCase(), type);
    }

    protected OperationResult execute(String operateKey, String entryKey, FormOperate op) {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        String entry = entryKey != null ? entryKey : firstEntry();
        // The type comes from setOperationType, else the key itself serves as the type; the host
        // reads it from the operation's metadata.
        switch (operationTypes.getOrDefault(operateKey.toLowerCase(), operateKey.toLowerCase())) {
            case "newentry":
                ((EntryGrid) getControl(entry)).selectRows(model.createNewEntryRow(entry));
                return result;
            case "insertentry":
                ((EntryGrid) getControl(entry)).selectRows(model.insertEntryRow(entry, Math.max(0, model.getEntryCurrentRowIndex(entry))));
                return result;
            case "deleteentry": {
                EntryGrid grid = getControl(entry);
                int[] rows = grid.getSelectRows();
                if (rows.length == 0 && model.getEntryCurrentRowIndex(entry) >= 0) {
                    rows = new int[] {model.getEntryCurrentRowIndex(entry)};
                }
                BeforeDeleteRowEventArgs e = new BeforeDeleteRowEventArgs((EntryProp) model.getProperty(entry), rows);
                fire(p -> p.beforeDeleteRow(e));
                if (!e.isCancel()) {
                    model.deleteEntryRows(entry, rows);
                }
                return result;
            }
            case "refresh":
                refresh();
                return result;
            case "close":
                userClose();
                return result;
            case "donothing":
                return result;
            default:
                break;
        }
        DynamicObject data = model.getDataEntity(true);
        result = OperationServiceHelper.executeOperate(operateKey, getEntityId(), new DynamicObject[] {data}, op.getOption());
        if (result.isSuccess() && !"delete".equals(operateKey) && DynamicObject.toLong(data.getPkValue()) != 0L) {
            parameter.setStatus(OperationStatus.EDIT);
        }
        if (!result.isSuccess()) {
            showOperationResult(result);
        }
        return result;
    }

    private String firstEntry() {
        for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                return p.getName();
            }
        }
        return null;
    }

    /** Loads the form's record again from the store, then binds it. */
    public void refresh() {
        Object pk = model.getDataEntity().getPkValue();
        if (DynamicObject.toLong(pk) != 0L) {
            DynamicObject data = BusinessDataServiceHelper.loadSingle(pk, getEntityId());
            if (data != null) {
                model.setDataEntity(data);
            }
            fire(p -> p.afterLoadData(new EventObject(this)));
        }
        bindData();
    }

    public void bindData() {
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    /** The toolbar of that key; one the layout did not name is made. */
    public Toolbar getToolbar(String key) {
        Control c = controls.get(key.toLowerCase());
        if (!(c instanceof Toolbar)) {
            c = new Toolbar(key);
            addControl(c);
        }
        return (Toolbar) c;
    }

    /** The form's toolbars. */
    public List<Toolbar> getToolbars() {
        List<Toolbar> bars = new ArrayList<>();
        for (Control c : controls.values()) {
            if (c instanceof Toolbar) {
                bars.add((Toolbar) c);
            }
        }
        return bars;
    }
}
