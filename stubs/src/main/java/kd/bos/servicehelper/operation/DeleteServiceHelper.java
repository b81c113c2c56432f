// Stands in for the host platform's class of that name: removes rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return MemoryStore.delete(entityName, filters);
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        MemoryStore.delete(type.getName(), pks);
    }
}
