package kd.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** The data the tests hand in (new and stored rows, entries, settings) and what operations return. */
public final class TestData {
    /** The master-data application. */
    private static final String MASTER_APP = "0efa1992000000ac";

    private TestData() {
    }

    /** Empties the store, bindings, permissions and parameters; user 10 works in no org. */
    public static void reset() {
        MemoryStore.clear();
        Operations.clear();
        PermissionServiceHelper.reset();
        ParameterCache.removeParameter(null, null);
        RequestContext.getOrCreate().setOrgId(0L);
        RequestContext.get().setCurrUserId(10L);
    }

    /** Gives the context back the user (0) and account ("0") it starts with. */
    public static void restoreContext() {
        RequestContext.get().setCurrUserId(0L);
        RequestContext.get().setAccountId("0");
    }

    /** As reset(), then a root org (id 1). */
    public static DynamicObject resetWithRoot() {
        reset();
        return save("bos_org", "number", "ROOT", "name", "Root", "enable", "1");
    }

    /** A new row of the entity with the given name/value pairs. */
    public static DynamicObject row(String entity, Object... values) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), values);
    }

    public static DynamicObject set(DynamicObject row, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }

    /** The row, stored. */
    public static DynamicObject save(DynamicObject row) {
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row;
    }

    /** A stored row of the entity with the given name/value pairs. */
    public static DynamicObject save(String entity, Object... values) {
        return save(row(entity, values));
    }

    /** Adds an entry row to the named entry (or sub-entry) of the row and returns the new entry row. */
    public static DynamicObject entry(DynamicObject row, String entry, Object... values) {
        return set(row.getDynamicObjectCollection(entry).addNew(), values);
    }

    /** Adds an entry row to the named entry of the row and returns the row. */
    public static DynamicObject withEntry(DynamicObject row, String entry, Object... values) {
        entry(row, entry, values);
        return row;
    }

    public static long id(DynamicObject row) {
        return (Long) row.getPkValue();
    }

    /** A reference to an entity object (a bill or base-data form) by its number. */
    public static DynamicObject entity(String number) {
        return row("bos_entityobject", "id", number, "number", number);
    }

    public static ExtendedDataEntity[] ext(DynamicObject... rows) {
        ExtendedDataEntity[] ext = new ExtendedDataEntity[rows.length];
        for (int i = 0; i < rows.length; i++) {
            ext[i] = new ExtendedDataEntity(rows[i], i, 0);
        }
        return ext;
    }

    /** Runs the entity's operation as the host does. */
    public static OperationResult run(String operationKey, String entity, DynamicObject... data) {
        return OperationServiceHelper.executeOperate(operationKey, entity, data, null);
    }

    /** The messages of a result, in order. */
    public static List<String> messages(OperationResult result) {
        List<String> list = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            list.add(info.getMessage());
        }
        return list;
    }

    /** All messages of a result, one a line. */
    public static String text(OperationResult result) {
        return String.join("\n", messages(result));
    }

    /** The validation messages of a result by the index of the row they are about. */
    public static Map<Integer, List<String>> byRow(OperationResult result) {
        Map<Integer, List<String>> rows = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            rows.computeIfAbsent(((ValidationErrorInfo) info).getDataEntityIndex(), k -> new ArrayList<>()).add(info.getMessage());
        }
        return rows;
    }

    /** Sets an application's parameters (view "15") of the org; the application gets a parameter console when it has none. */
    public static void appParams(String appId, long orgId, Map<String, Object> values) {
        DBRoute sys = DBRoute.of("sys");
        if (!DB.query(sys, "select fid from t_bas_sysparaconsole where fappid = ? and fenabled = '1'", new Object[] {appId}, rs -> rs.next())) {
            DB.execute(sys, "delete from t_bas_sysparaconsole where fid = ?", new Object[] {appId});
            DB.execute(sys, "insert into t_bas_sysparaconsole (fid, fappid, fenabled) values (?, ?, '1')", new Object[] {appId, appId});
        }
        SystemParamServiceHelper.saveAppParameter(new AppParam(appId, "15", orgId, 0L), values);
        ParameterCache.removeParameter(null, null);
    }

    /** Sets the master-data application parameters of the root org. */
    public static void masterParams(Map<String, Object> values) {
        appParams(MASTER_APP, (Long) MemoryStore.load("bos_org", null, "id", 1).get(0).getPkValue(), values);
    }

    /** A control view holding the orgs (under the root org), used by the entities' control strategy. */
    public static DynamicObject ctrlView(String[] entities, DynamicObject... orgs) {
        DynamicObject root = MemoryStore.load("bos_org", null, "id", 1).get(0);
        DynamicObject view = save("bos_org_viewschema", "number", "VIEW" + entities[0]);
        save("bos_org_structure", "view", view, "org", root, "longnumber", root.getString("number"));
        for (DynamicObject org : orgs) {
            save("bos_org_structure", "view", view, "org", org, "parent", root,
                    "longnumber", root.getString("number") + "!" + org.getString("number"));
        }
        for (String entity : entities) {
            save("bd_bdctrlstrtgy", "entity", entity, "ctrlview", view, "ctrlstrategy", "5");
        }
        return view;
    }

    /** The rows of a query on the route, each as its columns' text joined by "|". */
    public static List<String> sqlRows(DBRoute route, String sql) {
        List<String> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", route, sql)) {
            for (Row row : ds) {
                StringBuilder sb = new StringBuilder();
                for (String field : ds.getRowMeta().getFieldNames()) {
                    sb.append(sb.length() == 0 ? "" : "|").append(row.getString(field));
                }
                rows.add(sb.toString());
            }
        }
        return rows;
    }

    /** A stored cost type: number, type, create org, status and enable, and more name/value pairs. */
    public static DynamicObject costType(String number, String type, DynamicObject org, String status, Object... more) {
        return save(set(row("cad_costtype", "number", number, "name", number, "type", type, "createorg", org,
                "status", status, "enable", true, "ctrlstrategy", "1"), more));
    }

    /** The serial number's uniqueness range, kept in the one SNUMBER row of bd_sndimension. */
    public static DynamicObject snumberRange(String range) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("bd_sndimension", new QFilter[] {new QFilter("number", "=", "SNUMBER")});
        return save(set(row == null ? row("bd_sndimension", "number", "SNUMBER", "enable", true) : row, "sncheckrange", range));
    }
}
