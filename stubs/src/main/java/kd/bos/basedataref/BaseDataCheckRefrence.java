// Stands in for the host platform's class of that name: finds the stored rows that refer to base-data rows.
package kd.bos.basedataref;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.MemoryStore;

public class BaseDataCheckRefrence {
    private final List<String> ignoreRefEntityIds = new ArrayList<>();

    public List<String> getIgnoreRefEntityIds() {
        return ignoreRefEntityIds;
    }

    /** The referred rows only, by pk. */
    public Map<Object, BaseDataCheckRefrenceResult> checkRef(DynamicObjectType type, Object[] pks) {
        return check(type.getName(), pks, ignoreRefEntityIds, null);
    }

    /** The referred rows by pk; with {@code only} given, only references from those entities count. */
    public static Map<Object, BaseDataCheckRefrenceResult> check(String entity, Object[] pks, java.util.Collection<String> ignore,
            java.util.Collection<String> only) {
        Map<Object, BaseDataCheckRefrenceResult> result = new LinkedHashMap<>();
        for (Object pk : pks) {
            String[] hit = MemoryStore.references(entity, pk, ignore, only);
            if (hit != null) {
                result.put(pk, new BaseDataCheckRefrenceResult(true, key(hit)));
            }
        }
        return result;
    }

    /** {entity, property, entry}: the table of the entry (or entity) and the column of the property. */
    private static BaseDataRefenceKey key(String[] hit) {
        DynamicObjectType main = EntityMetadataCache.getDataEntityType(hit[0]);
        if ("fbasedataid".equalsIgnoreCase(hit[1]) && hit[2] != null) {
            IDataEntityProperty multi = main.getProperty(hit[2]);
            return new BaseDataRefenceKey(hit[0], multi != null ? multi.getAlias() : "F" + hit[2].toUpperCase(), "fbasedataid");
        }
        DynamicObjectType owner = hit[2] == null ? main : main.getEntryType(hit[2]);
        IDataEntityProperty p = owner.getProperty(hit[1]);
        return new BaseDataRefenceKey(hit[0], owner.getAlias(), p != null ? p.getAlias() : "F" + hit[1].toUpperCase());
    }
}
