// Stands in for the host platform's class of that name: the coding rules kept in the store ("bos_coderule",
// one row per entity in "bizobjectid", with the org that uses it, 0 for all orgs).
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CodeRuleServiceHelper {
    public static boolean isExist(String entityNumber, DynamicObject data, String orgId) {
        QFilter filter = new QFilter("bizobjectid", "=", entityNumber);
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("org", "in", new Object[] {0L, Long.valueOf(orgId == null || orgId.isEmpty() ? "0" : orgId)}));
        return QueryServiceHelper.exists("bos_coderule", filter.toArray());
    }
}
