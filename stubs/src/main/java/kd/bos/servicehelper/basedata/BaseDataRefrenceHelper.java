// Stands in for the host platform's class of that name: whether base-data rows are referred to in the store.
package kd.bos.servicehelper.basedata;

import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;

public class BaseDataRefrenceHelper {

    /** Only references from the entities to check count, when they are given. */
    public static Map<Object, BaseDataCheckRefrenceResult> checkRefrenced(String entity, Object[] pks, java.util.Collection<String> ignoreRefEntityIds,
            java.util.Collection<String> checkRefEntityIds, Object refEntityIds) {
        return BaseDataCheckRefrence.check(entity, pks, ignoreRefEntityIds, checkRefEntityIds);
    }
}
