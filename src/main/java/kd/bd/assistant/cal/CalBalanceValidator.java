/*
 * Finds which materials have a nonzero opening balance or current-period movement in cal_balance,
 * and reports shared materials by id and private materials by an organization-qualified key.
 * getNotZeroBalMaterial merges both id sets into one query filtered by material, and notZero
 * screens each returned row over the four balance fields. A shared material is reported once any
 * costing org has a balance for it. A private material is reported only when the row's costing org
 * lists it in the map.
 */
package kd.bd.assistant.cal;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算余额：物料有期初数据或当期已发生业务（cal_balance 中期初或本期收发不为零）
 */
public class CalBalanceValidator {

    private static final String CAL_BALANCE = "cal_balance";

    private static final String[] BAL_FIELDS = {"periodbeginqty", "periodbeginactualcost", "periodinqty", "periodoutqty"};

    /**
     * 共享物料返回物料id（任一核算组织有余额），私有物料返回“组织id#物料id”（该组织有余额）
     */
    public static Set<Object> getNotZeroBalMaterial(Set<Long> sharedIds, Map<Long, Set<Long>> orgToPrivateIds) {
        // Copying sharedIds leaves the caller's set untouched while the private ids are added for
        // the single query.
        Set<Long> materialIds = new HashSet<>(sharedIds);
        orgToPrivateIds.values().forEach(materialIds::addAll);
        Set<Object> result = new HashSet<>(16);
        // With no materials at all, no query runs and an empty set is returned.
        if (materialIds.isEmpty()) {
            return result;
        }
        String fields = "calorg.id calorg,material.id material," + String.join(",", BAL_FIELDS);
        for (DynamicObject bal : QueryServiceHelper.query(CAL_BALANCE, fields, new QFilter("material", "in", materialIds).toArray())) {
            if (!notZero(bal)) {
                continue;
            }
            long orgId = bal.getLong("calorg");
            long materialId = bal.getLong("material");
            // A material that is both shared and in its org's private set yields both keys, e.g. 5
            // and "1001#5".
            if (sharedIds.contains(materialId)) {
                result.add(materialId);
            }
            Set<Long> privateIds = orgToPrivateIds.get(orgId);
            if (privateIds != null && privateIds.contains(materialId)) {
                result.add(orgId + "#" + materialId);
            }
        }
        return result;
    }

    private static boolean notZero(DynamicObject bal) {
        // A null field counts as zero, and the first nonzero field of the four returns true.
        for (String field : BAL_FIELDS) {
            BigDecimal value = bal.getBigDecimal(field);
            if (value != null && value.signum() != 0) {
                return true;
            }
        }
        return false;
    }
}
