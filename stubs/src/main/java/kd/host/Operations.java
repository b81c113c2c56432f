// The host's part: binds operation plug-ins and validators to an entity operation by class name, as metadata
// would, runs operations in the host's order and runs imports.
package kd.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.OperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Operations {
    private static final Map<String, List<String>> BOUND = new ConcurrentHashMap<>();
    /** Operation names as the host's operation metadata gives them. */
    private static final Map<String, String> NAMES = Map.of("save", "保存", "submit", "提交", "audit", "审核",
            "unaudit", "反审核", "delete", "删除", "enable", "启用", "disable", "禁用");

    private Operations() {
    }

    /** Binds plug-in and validator classes (by name, in order) to an operation of an entity, replacing earlier ones. */
    public static void bind(String entity, String operationKey, String... classNames) {
        BOUND.put(entity + "#" + operationKey, new ArrayList<>(Arrays.asList(classNames)));
    }

    public static void clear() {
        BOUND.clear();
    }

    public static List<Object> newInstances(String entity, String operationKey) {
        List<Object> list = new ArrayList<>();
        for (String name : BOUND.getOrDefault(entity + "#" + operationKey, new ArrayList<>())) {
            list.add(TypesContainer.createInstance(name));
        }
        return list;
    }

    /**
     * Runs an operation: prepare properties, add validators, validate (records with errors drop out),
     * before, begin transaction, the write (save, status change or delete), end transaction, after.
     */
    public static OperationResult run(String entity, String operationKey, DynamicObject[] data, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        if (data == null || data.length == 0) {
            return result;
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs(data);
        for (Object o : newInstances(entity, operationKey)) {
            if (o instanceof AbstractValidator) {
                validators.addValidator((AbstractValidator) o);
            } else if (o instanceof AbstractOperationServicePlugIn) {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) o;
                p.initialize(EntityMetadataCache.getDataEntityType(entity), result, opt);
                plugins.add(p);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        plugins.forEach(p -> p.onAddValidators(validators));
        ExtendedDataEntity[] ext = new ExtendedDataEntity[data.length];
        for (int i = 0; i < data.length; i++) {
            ext[i] = new ExtendedDataEntity(data[i], i, 0);
        }
        Set<Integer> refused = new HashSet<>();
        if (!"true".equals(opt.getVariableValue("ignoreValidation"))) {
            for (AbstractValidator v : validators.getValidators()) {
                if (v.getEntityKey() == null) {
                    v.setEntityKey(entity);
                }
                v.setOperateKey(operationKey);
                v.setOperationName(NAMES.getOrDefault(operationKey, operationKey));
                v.setOption(opt);
                v.setDataEntities(ext);
                v.validate();
                for (ValidationErrorInfo info : v.getErrorInfos()) {
                    if (info.getLevel() == ErrorLevel.Error || info.getLevel() == ErrorLevel.FatalError) {
                        result.addErrorInfo(info);
                        refused.add(info.getDataEntityIndex());
                    } else {
                        result.getAllErrorOrValidateInfo().add(info);
                    }
                }
            }
        }
        List<DynamicObject> valid = new ArrayList<>();
        for (int i = 0; i < data.length && !refused.contains(-1); i++) {
            if (!refused.contains(i)) {
                valid.add(data[i]);
            } else if (DynamicObject.toLong(data[i].getPkValue()) != 0L) {
                // a refused stored record keeps its bill number in the result, as the host reports it
                result.getBillNos().put(data[i].getPkValue(), billNo(data[i]));
            }
        }
        if (valid.isEmpty()) {
            return result;
        }
        DynamicObject[] rows = valid.toArray(new DynamicObject[0]);
        if (!"delete".equals(operationKey)) {
            for (DynamicObject row : rows) {
                assignIds(row);
            }
        }
        // No database transaction is opened here, so rows written before a plug-in throws in
        // endOperationTransaction or afterExecuteOperationTransaction stay written. Only
        // KDException is caught. The host's operation service instead runs the begin, write and
        // end steps inside a transaction that it rolls back when one of them fails.
        try {
            BeforeOperationArgs before = new BeforeOperationArgs(operationKey, rows);
            plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, before.getDataEntities());
            if (!cancelled(before, result)) {
                plugins.forEach(p -> p.beginOperationTransaction(begin));
            }
            if (before.isCancel() || cancelled(begin, result)) {
                return result;
            }
            rows = begin.getDataEntities();
            write(entity, operationKey, rows);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, rows);
            plugins.forEach(p -> p.endOperationTransaction(end));
            AfterOperationArgs after = new AfterOperationArgs(operationKey, rows);
            plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        } catch (KDException e) {
            result.addErrorInfo(new ValidationErrorInfo("", null, -1, -1, "", operationKey, e.getMessage(), ErrorLevel.Error));
            result.setMessage(e.getMessage());
            return result;
        }
        for (DynamicObject row : rows) {
            result.getSuccessPkIds().add(row.getPkValue());
            result.getBillNos().put(row.getPkValue(), billNo(row));
        }
        return result;
    }

    /** A bill's number is its billno; base data has a number. */
    private static String billNo(DynamicObject row) {
        return row.containsProperty("billno") ? row.getString("billno") : row.getString("number");
    }

    /** New rows and entry rows get their ids before the transaction, as the host's save does. */
    private static void assignIds(DynamicObject row) {
        Object id = row.get("id");
        if (id == null || "".equals(id) || id instanceof Number && ((Number) id).longValue() == 0L) {
            row.set("id", MemoryStore.genLongId());
        }
        for (Object v : row.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(Operations::assignIds);
            }
        }
    }

    private static boolean cancelled(OperationArgs args, OperationResult result) {
        if (args.isCancel()) {
            String msg = args.getCancelMessage() == null ? "" : args.getCancelMessage();
            result.addErrorInfo(new ValidationErrorInfo("", null, -1, -1, "", args.getOperationKey(), msg, ErrorLevel.Error));
            result.setMessage(msg);
        }
        return args.isCancel();
    }

    private static void write(String entity, String operationKey, DynamicObject[] rows) {
        if ("delete".equals(operationKey)) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : rows) {
                ids.add(row.getPkValue());
            }
            DeleteServiceHelper.delete(entity, new QFilter[] {new QFilter("id", "in", ids)});
            return;
        }
        String field = "status";
        String value;
        switch (operationKey) {
            case "submit": value = "B"; break;
            case "audit": value = "C"; break;
            case "unaudit": value = "A"; break;
            case "enable": field = "enable"; value = "1"; break;
            case "disable": field = "enable"; value = "0"; break;
            case "save": value = null; break;
            default: return;
        }
        for (DynamicObject row : rows) {
            // a bill keeps its status in billstatus
            String key = "status".equals(field) && row.containsProperty("billstatus") ? "billstatus" : field;
            if (value != null) {
                row.set(key, value);
            } else if (row.getString(key).trim().isEmpty()) {
                row.set(key, "A");
            }
        }
        SaveServiceHelper.save(rows);
    }

    /**
     * Runs an import: the import plug-in (by class name) gets the rows in batches of its size; rows are
     * numbered from 1. refEntities names the entity of each reference field, as metadata would.
     */
    public static ImportLogger runImport(String entity, String pluginClass, List<JSONObject> rows,
            Map<String, Object> option, Map<String, String> refEntities) {
        BatchImportPlugin plugin = (BatchImportPlugin) TypesContainer.createInstance(pluginClass);
        ImportContext ctx = new ImportContext(entity, option);
        if (refEntities != null) {
            ctx.getRefEntities().putAll(refEntities);
        }
        if (!rows.isEmpty()) {
            ctx.getKeyFields().addAll(rows.get(0).keySet());
        }
        plugin.setContext(ctx);
        ImportLogger logger = new ImportLogger();
        int size = Math.max(1, plugin.batchSize());
        for (int from = 0; from < rows.size(); from += size) {
            List<ImportBillData> batch = new ArrayList<>();
            for (int i = from; i < Math.min(rows.size(), from + size); i++) {
                batch.add(new ImportBillData(rows.get(i), i + 1));
            }
            plugin.importBatch(batch, logger);
        }
        return logger;
    }
}
