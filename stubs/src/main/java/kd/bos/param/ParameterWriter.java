// Stands in for the host platform's class of that name: writes bill-type parameters to the database.
package kd.bos.param;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ParameterWriter {
    public static void removeBatchParameterCache(String cloudId, String appId) {
        ParameterCache.removeBatchParameter(cloudId, appId);
    }

    public static void saveBillTypeParameter(String formId, Long billTypeId, String data) {
        DBRoute route = DBRoute.of("sys");
        if (DB.update(route, "update t_bas_billtypeparameter set fdata = ? where fformid = ? and fbilltypeid = ?",
                new Object[] {data, formId, billTypeId}) == 0) {
            DB.execute(route, "insert into t_bas_billtypeparameter (fformid, fbilltypeid, fdata) values (?, ?, ?)",
                    new Object[] {formId, billTypeId, data});
        }
    }
}
