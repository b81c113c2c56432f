// Stands in for the host platform's class of that name: writes rows to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        return MemoryStore.save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        MemoryStore.update(new DynamicObject[] {dataEntity});
    }

    public static void update(DynamicObject[] dataEntities) {
        MemoryStore.update(dataEntities);
    }
}
