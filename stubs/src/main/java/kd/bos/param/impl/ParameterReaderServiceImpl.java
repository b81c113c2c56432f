// Stands in for the host platform's class of that name: reads bill parameters from the database.
package kd.bos.param.impl;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ParameterReaderServiceImpl {
    /** The bill parameter of a form (t_bas_billparameter.fdata as a map), or null when there is none. */
    public Map<String, Object> loadBillParameterObjectFromCache(String formId) {
        String data = DB.query(DBRoute.of("sys"), "select fdata from t_bas_billparameter where fformid = ?",
                new Object[] {formId}, rs -> rs.next() ? rs.getString(1) : null);
        return data == null ? null : new HashMap<>(JSON.parseObject(data));
    }
}
