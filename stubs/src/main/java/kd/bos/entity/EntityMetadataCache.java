// Stands in for the host platform's class of that name: one entity type per entity name, its properties as seen or registered.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName.toLowerCase(), k -> new BasedataEntityType(entityName));
    }

    public static boolean isKnown(String entityName) {
        return entityName != null && TYPES.containsKey(entityName.toLowerCase());
    }
}
