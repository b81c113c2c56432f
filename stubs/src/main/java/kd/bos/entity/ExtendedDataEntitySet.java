// Stands in for the host platform's class of that name: the converted data entities by entity key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

    public void AddExtendedDataEntities(String entityKey, List<ExtendedDataEntity> entities) {
        byKey.computeIfAbsent(entityKey, k -> new ArrayList<>()).addAll(entities);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return byKey.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }
}
