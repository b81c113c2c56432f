// Stands in for the host platform's class of that name: org functions and business relations from the store.
package kd.bos.servicehelper.org;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;

public class OrgServiceHelper {

    /** The bos_org flag property of an org function (bos_org_biz rows: number, property). */
    public static String getOrgBizPro(String orgFunc) {
        List<DynamicObject> rows = MemoryStore.load("bos_org_biz", new QFilter[] {new QFilter("number", "=", orgFunc)}, null, 1);
        return rows.isEmpty() ? null : rows.get(0).getString("property");
    }

    /** The org that a department hands a bill to (bos_org_biz_relation rows: fromtype, totype, fromorg, toorg); 0 when none. */
    public static Long getToOrg(String fromOrgType, String toOrgType, Long orgId, Long billTypeId) {
        List<DynamicObject> rows = MemoryStore.load("bos_org_biz_relation", new QFilter[] {new QFilter("fromtype", "=", fromOrgType),
            new QFilter("totype", "=", toOrgType), new QFilter("fromorg", "=", orgId)}, null, 1);
        return rows.isEmpty() ? 0L : rows.get(0).getLong("toorg");
    }
}
