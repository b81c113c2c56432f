// Stands in for the host platform's class of that name: writes bill-type parameters to the database.
package kd.bos.param;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ParameterWriter {
    public static void removeBatchParameterCache(String cloudId, String appId) {
        ParameterCache.BILL_PARAMS.clear();
        ParameterCache.removeBatchParameter(cloudId, appId);
    }

    public static void saveBillTypeParameter(String formId, Long billTypeId, String data) {
        DBRoute route = DBRoute.of("sys");
        Object[] key = new Object[] {formId, billTypeId};
        if (DB.update(route, "update t_bas_billtypeparameter set fdata = ? where fformid = ? and fbilltypeid = ?",
                new Object[] {data, formId, billTypeId}) == 0) {
            DB.execute(route, "insert into t_bas_billtypeparameter (fformid, fbilltypeid, fdata) values (?, ?, ?)",
                    new Object[] {formId, billTypeId, data});
        }
        ParameterCache.BILL_PARAMS.remove(formId + "|" + billTypeId);
    }
}
