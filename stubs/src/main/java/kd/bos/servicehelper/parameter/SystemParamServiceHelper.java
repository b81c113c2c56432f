// Stands in for the host platform's class of that name: application system parameters, kept in
// t_bas_sysparameter (one JSON row per console, org and view type) and cached until cleared.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamOperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SystemParamServiceHelper {
    private static final DBRoute ROUTE = DBRoute.of("sys");

    private static String key(AppParam p) {
        return p.getAppId() + "|" + p.getViewType() + "|" + p.getOrgId() + "|" + (p.getActBookId() == null ? 0L : p.getActBookId());
    }

    /** The enabled parameter console of the application, or null. */
    private static String console(String appId) {
        return DB.query(ROUTE, "select fid from t_bas_sysparaconsole where fappid = ? and fenabled = '1'",
                new Object[] {appId}, rs -> rs.next() ? rs.getString(1) : null);
    }

    /** The parameter's values; empty when the org has none saved. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> cached = ParameterCache.get(key(param));
        if (cached != null) {
            return new HashMap<>(cached);
        }
        String data = DB.query(ROUTE, "select p.fdata from t_bas_sysparameter p inner join t_bas_sysparaconsole c on p.fparamid = c.fid"
                        + " where c.fappid = ? and c.fenabled = '1' and p.forgid = ? and p.fviewtypeid = ?",
                new Object[] {param.getAppId(), param.getOrgId(), param.getViewType()}, rs -> rs.next() ? rs.getString(1) : null);
        Map<String, Object> values = data == null ? new HashMap<>() : new HashMap<>(JSON.parseObject(data));
        ParameterCache.put(key(param), values);
        return new HashMap<>(values);
    }

    /** Merges the values into the org's parameter row, creating the row (and its bos_svc_sysparameter entity) when absent. */
    public static ParamOperationResult saveAppParameter(AppParam param, Map<String, Object> values) {
        String paramId = console(param.getAppId());
        if (paramId == null) {
            return new ParamOperationResult(false, "no parameter console for app " + param.getAppId());
        }
        Object[] where = new Object[] {paramId, param.getOrgId(), param.getViewType()};
        String old = DB.query(ROUTE, "select fdata from t_bas_sysparameter where fparamid = ? and forgid = ? and fviewtypeid = ?",
                where, rs -> rs.next() ? rs.getString(1) : null);
        Map<String, Object> data = old == null ? new HashMap<>() : new HashMap<>(JSON.parseObject(old));
        data.putAll(values);
        String text = JSON.toJSONString(data);
        long book = param.getActBookId() == null ? 0L : param.getActBookId();
        if (old == null) {
            String id = Uuid16.create().toString();
            DB.execute(ROUTE, "insert into t_bas_sysparameter (fid, fparamid, forgid, fviewtypeid, facctbookid, facctingbookid, fdata)"
                    + " values (?, ?, ?, ?, ?, ?, ?)", new Object[] {id, paramId, param.getOrgId(), param.getViewType(), book, book, text});
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_svc_sysparameter"));
            row.set("fid", id);
            row.set("fparamid", paramId);
            row.set("forgid", param.getOrgId());
            row.set("fviewtypeid", param.getViewType());
            row.set("facctbookid", book);
            row.set("facctingbookid", book);
            row.set("fdata", text);
            SaveServiceHelper.save(new DynamicObject[] {row});
        } else {
            DB.execute(ROUTE, "update t_bas_sysparameter set fdata = ? where fparamid = ? and forgid = ? and fviewtypeid = ?",
                    new Object[] {text, paramId, param.getOrgId(), param.getViewType()});
            DynamicObject row = BusinessDataServiceHelper.loadSingle("bos_svc_sysparameter", new QFilter[] {new QFilter("fparamid", "=", paramId),
                new QFilter("forgid", "=", param.getOrgId()), new QFilter("fviewtypeid", "=", param.getViewType())});
            if (row != null) {
                row.set("fdata", text);
                SaveServiceHelper.save(new DynamicObject[] {row});
            }
        }
        ParameterCache.removeParameter(null, param.getAppId());
        return new ParamOperationResult(true, null);
    }
}
