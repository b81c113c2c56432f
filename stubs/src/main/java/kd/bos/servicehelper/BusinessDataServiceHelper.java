// Stands in for the host platform's class of that name: loads whole rows from the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    /**
     * This reads the in-memory store, not the database, and ignores selectProperties, so whole
     * rows come back where the platform loads only the listed properties. The other overloads that
     * take selectProperties ignore it too.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return MemoryStore.load(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        return loadFromCache(pkArray, type.getName()).values().toArray(new DynamicObject[0]);
    }

    /**
     * This goes straight to the store with no cache, unlike the platform, which serves these calls
     * from its cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byPk(MemoryStore.load(entityName, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, String entityName) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (Object pk : pkArray) {
            DynamicObject row = MemoryStore.loadById(entityName, pk);
            if (row != null) {
                result.put(row.getPkValue(), row);
            }
        }
        return result;
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return MemoryStore.loadById(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return first(MemoryStore.load(entityName, filters, null, 1));
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    private static DynamicObject first(List<DynamicObject> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static Map<Object, DynamicObject> byPk(List<DynamicObject> rows) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            result.put(row.getPkValue(), row);
        }
        return result;
    }
}
