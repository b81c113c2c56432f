// Stands in for the host platform's class of that name: an import plug-in; save turns rows into entities and saves them.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.host.Operations;

public class BatchImportPlugin {
    protected ImportContext ctx;

    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
    }

    protected boolean isForceBatch() {
        return false;
    }

    protected int getBatchImportSize() {
        return 100;
    }

    public int batchSize() {
        return getBatchImportSize();
    }

    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    public String getDefaultKeyFields() {
        return "number";
    }

    public String getDefaultImportType() {
        return "new";
    }

    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        for (String key : ctx.getKeyFields()) {
            ComboItem item = new ComboItem();
            item.setValue(key);
            items.add(item);
        }
        return items;
    }

    protected void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
    }

    /** Runs one batch: beforeSave, then save. */
    public ApiResult importBatch(List<ImportBillData> rowdatas, ImportLogger logger) {
        beforeSave(rowdatas, logger);
        return save(rowdatas, logger);
    }

    /**
     * Asks the import-aware plug-ins of the entity's save about each row, makes entities of the rows
     * that pass and saves them through the save operation; refused rows are logged as failed.
     */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        String entity = ctx.getBillFormId();
        List<IImportPlugin> importPlugins = new ArrayList<>();
        for (Object p : Operations.newInstances(entity, "save")) {
            if (p instanceof IImportPlugin) {
                importPlugins.add((IImportPlugin) p);
            }
        }
        List<DynamicObject> objs = new ArrayList<>();
        List<Integer> rows = new ArrayList<>();
        for (ImportBillData row : rowdatas) {
            List<ImportLogger.ImportLog> logs = new ArrayList<>();
            boolean ok = true;
            for (IImportPlugin p : importPlugins) {
                ok = p.beforeImportData(row.getData(), ctx.getOption(), logs) && ok;
            }
            DynamicObject obj = existing(row);
            if (ok && logs.isEmpty() && fill(obj, row.getData(), "", logs)) {
                objs.add(obj);
                rows.add(row.getStartIndex());
            } else {
                logger.logAll(row.getStartIndex(), logs).fail();
            }
        }
        if (objs.isEmpty()) {
            return ApiResult.fail("");
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("importtype", getDefaultImportType());
        ctx.getOption().forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        OperationResult result = Operations.run(entity, "save", objs.toArray(new DynamicObject[0]), option);
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            int index = info instanceof ValidationErrorInfo ? ((ValidationErrorInfo) info).getDataEntityIndex() : -1;
            logger.log(index >= 0 ? rows.get(index) : -1, info.getMessage()).fail();
        }
        for (IImportPlugin p : importPlugins) {
            p.afterImportData(result.getSuccessPkIds(), new ArrayList<>());
        }
        return result.isSuccess() ? ApiResult.success(result.getSuccessPkIds()) : ApiResult.fail(result.getMessage());
    }

    /** An override import updates the stored entity with the row's key field value; otherwise a new one. */
    private DynamicObject existing(ImportBillData row) {
        String type = String.valueOf(ctx.getOption().getOrDefault("importtype", getDefaultImportType()));
        Object key = row.getData().get(getDefaultKeyFields());
        DynamicObject obj = type.startsWith("override") && key != null ? BusinessDataServiceHelper.loadSingle(ctx.getBillFormId(),
                new QFilter[] {new QFilter(getDefaultKeyFields(), "=", key)}) : null;
        return obj != null ? obj : BusinessDataServiceHelper.newDynamicObject(ctx.getBillFormId());
    }

    /** Sets the row's values; an object names a reference by number (or id), an array holds entry rows. */
    private boolean fill(DynamicObject obj, Map<String, Object> data, String prefix, List<ImportLogger.ImportLog> logs) {
        boolean ok = true;
        for (Map.Entry<String, Object> en : data.entrySet()) {
            Object v = en.getValue();
            String key = en.getKey();
            if (v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                rows.clear();
                for (Object r : (JSONArray) v) {
                    ok = fill(rows.addNew(), (JSONObject) r, prefix + key + ".", logs) && ok;
                }
            } else if (v instanceof JSONObject) {
                JSONObject ref = (JSONObject) v;
                String refEntity = ctx.getRefEntities().get(prefix + key);
                DynamicObject target = null;
                if (refEntity != null) {
                    QFilter f = ref.containsKey("id") ? new QFilter("id", "=", ref.getLong("id"))
                            : new QFilter("number", "=", ref.getString("number"));
                    target = BusinessDataServiceHelper.loadSingle(refEntity, "id,number,name", new QFilter[] {f});
                    if (target == null) {
                        logs.add(new ImportLogger.ImportLog(key, key + " " + ref + " not found."));
                        ok = false;
                    }
                } else {
                    target = new DynamicObject();
                    fill(target, ref, "", logs);
                }
                obj.set(key, target);
            } else {
                obj.set(key, v);
            }
        }
        return ok;
    }
}
