// Stands in for the host platform's class of that name: copies of data entities.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.MemoryStore;

public class OrmUtils {

    /** A deep copy of a row as the given type; with {@code clearPrimaryKeyValue} the copy and its entry rows have no ids. */
    public static Object clone(Object dataEntity, DynamicObjectType type, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = MemoryStore.copy((DynamicObject) dataEntity, type, 0, false);
        if (clearPrimaryKeyValue) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject row) {
        row.set("id", 0L);
        for (Object v : row.getValues().values()) {
            if (v instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                for (DynamicObject r : (kd.bos.dataentity.entity.DynamicObjectCollection) v) {
                    clearIds(r);
                }
            }
        }
    }
}
