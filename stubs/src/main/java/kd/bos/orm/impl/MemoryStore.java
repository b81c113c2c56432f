// Stands in for the host platform's database behind the ORM: one in-memory store per entity name.
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {
    private static final AtomicLong IDS = new AtomicLong(100000L);
    /**
     * Rows are kept only in this process's memory, in one map per lower-cased entity name keyed by
     * the normalized id. Unlike a database, they are lost when the JVM stops and are not shared
     * with other processes.
     */
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();
    /** "type.property" to the entity that a reference property points at, learnt from saved values. */
    private static final Map<String, String> REFS = new ConcurrentHashMap<>();

    private MemoryStore() {
    }

    /** The id counter shared by the store and {@code DB.genLongId}. */
    public static long genLongId() {
        // Ids come from one in-process counter that starts again at 100001 on every run. Unlike a
        // database's generated ids, they are not unique across runs or processes.
        return IDS.incrementAndGet();
    }

    /** Empties every store. */
    public static void clear() {
        // A database has no call that resets everything at once like this. Only the table rows
        // that EntityTables recorded as written by the store are deleted.
        EntityTables.clear();
        TABLES.clear();
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity.toLowerCase(), k -> java.util.Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    /** The stored rows of a table as they are now. */
    private static List<DynamicObject> snapshot(Map<Object, DynamicObject> table) {
        synchronized (table) {
            return new ArrayList<>(table.values());
        }
    }

    public static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String) {
            try {
                return Long.parseLong(((String) id).trim());
            } catch (NumberFormatException e) {
                return id;
            }
        }
        return id;
    }

    private static boolean emptyId(Object id) {
        return id == null || "".equals(id) || id instanceof Number && ((Number) id).longValue() == 0L;
    }

    // ---- writes

    /** Saves whole rows: new rows and entry rows get ids; the store keeps copies. */
    public static DynamicObject[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            if (row == null) {
                continue;
            }
            assignIds(row);
            String entity = row.getDataEntityType().getName();
            DynamicObject stored = copy(row, row.getDataEntityType(), 0, false);
            table(entity).put(key(row.getPkValue()), stored);
            EntityTables.write(stored);
            row.getDataEntityState().setFromDatabase(true);
        }
        return rows;
    }

    /** Writes the values set on each row over the stored row of the same id. */
    public static void update(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            DynamicObject stored = row == null ? null : table(row.getDataEntityType().getName()).get(key(row.getPkValue()));
            if (stored == null) {
                if (row != null) {
                    save(new DynamicObject[] {row});
                }
                continue;
            }
            assignIds(row);
            DynamicObject changes = copy(row, stored.getDataEntityType(), 0, false);
            for (Map.Entry<String, Object> e : changes.getValues().entrySet()) {
                stored.set(e.getKey(), e.getValue());
            }
            EntityTables.write(stored);
        }
    }

    private static void assignIds(DynamicObject row) {
        if (emptyId(row.get("id"))) {
            row.set("id", genLongId());
        }
        String owner = row.getDataEntityType().getName();
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject entry : (DynamicObjectCollection) v) {
                    assignIds(entry);
                }
            } else if (v instanceof DynamicObject && !e.getKey().contains(".")) {
                REFS.putIfAbsent((owner + "." + e.getKey()).toLowerCase(), ((DynamicObject) v).getDataEntityType().getName());
            }
        }
    }

    public static int delete(String entity, Object[] ids) {
        int n = 0;
        for (Object id : ids) {
            if (table(entity).remove(key(id)) != null) {
                EntityTables.delete(entity, id);
                n++;
            }
        }
        return n;
    }

    public static int delete(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows(entity, filters, null)) {
            ids.add(row.getPkValue());
        }
        return delete(entity, ids.toArray());
    }

    // ---- reads

    /** Copies of the stored rows that pass the filters, in the given order. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : rows(entity, filters, orderBy)) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            result.add(loaded(entity, row));
        }
        return result;
    }

    public static DynamicObject loadById(String entity, Object id) {
        DynamicObject row = id == null ? null : table(entity).get(key(id));
        return row == null ? null : loaded(entity, row);
    }

    private static DynamicObject loaded(String entity, DynamicObject row) {
        DynamicObject copy = copy(row, EntityMetadataCache.getDataEntityType(entity), 0, true);
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }

    private static List<DynamicObject> rows(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        Map<String, DynamicObject> none = new HashMap<>();
        for (DynamicObject row : snapshot(table(entity))) {
            if (passes(row, filters, none)) {
                result.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            // Rows are sorted in memory by QFilter.compare on the first value at each path, not by
            // any database collation.
            result.sort(Comparator.comparing(r -> new Hit(r, none), order(orderBy)));
        }
        return result;
    }

    private static boolean passes(DynamicObject row, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(path -> values(row, path, bound))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A stored row with the entry rows bound for one result row. */
    private record Hit(DynamicObject row, Map<String, DynamicObject> ctx) {
        /** The first value at the path. */
        Object value(String path) {
            List<Object> found = values(row, path, ctx);
            return found.isEmpty() ? null : found.get(0);
        }
    }

    private static Comparator<Hit> order(String orderBy) {
        Comparator<Hit> cmp = (a, b) -> 0;
        for (String part : orderBy.trim().split("\\s*,\\s*")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Hit> one = (a, b) -> QFilter.compare(a.value(words[0]), b.value(words[0]));
            cmp = cmp.thenComparing(desc ? one.reversed() : one);
        }
        return cmp;
    }

    /**
     * Flat rows of the selected paths ("path", "path alias" or "path as alias"), keyed by the alias or
     * the path as written; a path through entry rows gives one row per entry row.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> fields = new ArrayList<>();
        for (String f : selectFields == null ? new String[0] : selectFields.split(",")) {
            String[] w = f.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            String alias = w.length >= 3 && "as".equalsIgnoreCase(w[1]) ? w[2] : w.length >= 2 ? w[w.length - 1] : w[0];
            fields.add(new String[] {w[0], alias});
        }
        List<Hit> hits = new ArrayList<>();
        for (DynamicObject row : snapshot(table(entity))) {
            List<String> prefixes = new ArrayList<>();
            for (String[] f : fields) {
                entryPrefixes(row, f[0], prefixes);
            }
            prefixes.sort(Comparator.comparingInt(String::length));
            for (Map<String, DynamicObject> ctx : contexts(row, prefixes, 0, new HashMap<>())) {
                if (passes(row, filters, ctx)) {
                    hits.add(new Hit(row, ctx));
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            hits.sort(order(orderBy));
        }
        DynamicObjectType type = new DynamicObjectType(entity);
        for (String[] f : fields) {
            type.addProperty(new DynamicProperty(f[1], Object.class));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Hit h : hits) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            DynamicObject out = new DynamicObject(type);
            for (String[] f : fields) {
                Object v = h.value(f[0]);
                out.set(f[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue()
                        : v instanceof LocaleString ? v.toString() : v);
            }
            result.add(out);
        }
        return result;
    }

    private static void entryPrefixes(DynamicObject row, String path, List<String> prefixes) {
        String[] segs = path.split("\\.");
        Object cur = row;
        String prefix = "";
        for (int i = 0; i < segs.length - 1 && cur instanceof DynamicObject; i++) {
            DynamicObject d = (DynamicObject) cur;
            prefix = prefix.isEmpty() ? segs[i].toLowerCase() : prefix + "." + segs[i].toLowerCase();
            Object v = d.get(segs[i]);
            if (v instanceof DynamicObjectCollection) {
                if (!prefixes.contains(prefix)) {
                    prefixes.add(prefix);
                }
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                cur = rows.isEmpty() ? null : rows.get(0);
            } else {
                cur = d.getDynamicObject(segs[i]);
            }
        }
    }

    private static List<Map<String, DynamicObject>> contexts(DynamicObject row, List<String> prefixes, int i,
            Map<String, DynamicObject> ctx) {
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        if (i == prefixes.size()) {
            out.add(ctx);
            return out;
        }
        String prefix = prefixes.get(i);
        List<DynamicObject> rows = new ArrayList<>();
        for (Object v : collections(row, prefix, ctx)) {
            rows.addAll((DynamicObjectCollection) v);
        }
        if (rows.isEmpty()) {
            rows.add(null);
        }
        for (DynamicObject r : rows) {
            Map<String, DynamicObject> next = new HashMap<>(ctx);
            next.put(prefix, r);
            out.addAll(contexts(row, prefixes, i + 1, next));
        }
        return out;
    }

    private static List<Object> collections(DynamicObject row, String prefix, Map<String, DynamicObject> ctx) {
        List<Object> out = new ArrayList<>();
        int dot = prefix.lastIndexOf('.');
        List<Object> owners = new ArrayList<>();
        if (dot < 0) {
            owners.add(row);
        } else {
            owners.addAll(values(row, prefix.substring(0, dot), ctx));
        }
        String last = prefix.substring(dot + 1);
        for (Object o : owners) {
            if (o instanceof DynamicObject && ((DynamicObject) o).get(last) instanceof DynamicObjectCollection) {
                out.add(((DynamicObject) o).get(last));
            }
        }
        return out;
    }

    /** The values at a property path of a row; entry rows bound in {@code ctx} stand for their collection. */
    public static List<Object> values(DynamicObject row, String path, Map<String, DynamicObject> ctx) {
        List<Object> out = new ArrayList<>();
        walk(row, path.split("\\."), 0, "", ctx, out);
        return out;
    }

    private static void walk(Object cur, String[] segs, int i, String prefix, Map<String, DynamicObject> ctx, List<Object> out) {
        if (cur instanceof DynamicObjectCollection) {
            if (ctx.containsKey(prefix)) {
                DynamicObject bound = ctx.get(prefix);
                if (bound == null) {
                    out.add(null);
                } else {
                    walk(bound, segs, i, prefix, ctx, out);
                }
            } else {
                for (DynamicObject r : (DynamicObjectCollection) cur) {
                    walk(r, segs, i, prefix, ctx, out);
                }
            }
            return;
        }
        if (i == segs.length) {
            out.add(cur);
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject d = (DynamicObject) cur;
        String seg = segs[i];
        String next = prefix.isEmpty() ? seg.toLowerCase() : prefix + "." + seg.toLowerCase();
        Object v = d.get(seg);
        if (i < segs.length - 1 && !(v instanceof DynamicObjectCollection)) {
            if (i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1]) && !(v instanceof DynamicObject)) {
                Object id = d.get(seg + "_id");
                out.add(id != null ? id : v);
                return;
            }
            v = d.getDynamicObject(seg);
        } else if (v == null && i == segs.length - 1 && !seg.toLowerCase().endsWith("_id")) {
            // a reference set by its id only
            Object id = d.get(seg + "_id");
            v = emptyId(id) ? null : id;
        }
        walk(v, segs, i + 1, next, ctx, out);
    }

    /**
     * The first stored row of another entity that refers to the given row, as {referring entity,
     * property, entry (or null)}; null when nothing refers to it. With {@code onlyEntities} given, only those refer.
     */
    public static String[] references(String entity, Object pk, java.util.Collection<String> ignoreEntities,
            java.util.Collection<String> onlyEntities) {
        Object key = key(pk);
        for (Map.Entry<String, Map<Object, DynamicObject>> t : TABLES.entrySet()) {
            if (ignoreEntities != null && ignoreEntities.stream().anyMatch(t.getKey()::equalsIgnoreCase)
                    || onlyEntities != null && onlyEntities.stream().noneMatch(t.getKey()::equalsIgnoreCase)) {
                continue;
            }
            for (DynamicObject row : snapshot(t.getValue())) {
                String[] hit = refersTo(row, null, entity, key, t.getKey());
                if (hit != null && !(t.getKey().equalsIgnoreCase(entity) && key.equals(key(row.getPkValue())))) {
                    return new String[] {row.getDataEntityType().getName(), hit[1], hit[2]};
                }
            }
        }
        return null;
    }

    private static String[] refersTo(DynamicObject row, String entry, String entity, Object key, String owner) {
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject && entity.equalsIgnoreCase(((DynamicObject) v).getDataEntityType().getName())
                    && key.equals(key(((DynamicObject) v).getPkValue()))) {
                return new String[] {owner, e.getKey(), entry};
            }
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    String[] hit = refersTo(r, e.getKey(), entity, key, owner);
                    if (hit != null) {
                        return hit[2] == null || entry == null ? new String[] {owner, hit[1], e.getKey()} : hit;
                    }
                }
            }
        }
        return null;
    }

    // ---- copies and references

    /** A copy of a row typed as the given type; references are refreshed from the store when asked. */
    public static DynamicObject copy(DynamicObject src, DynamicObjectType type, int depth, boolean refresh) {
        DynamicObject dst = new DynamicObject(type);
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            Object v = e.getValue();
            String k = e.getKey();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = dst.getDynamicObjectCollection(k);
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    rows.add(copy(r, rows.getDynamicObjectType(), depth, refresh));
                }
            } else if (v instanceof DynamicObject) {
                dst.set(k, reference((DynamicObject) v, depth, refresh));
            } else if (v instanceof LocaleString) {
                dst.set(k, LocaleString.fromMap((LocaleString) v));
            } else if (!(k.toLowerCase().endsWith("_id") && dst.get(k) != null && src.get(k.substring(0, k.length() - 3)) instanceof DynamicObject)) {
                dst.set(k, v);
            }
        }
        return dst;
    }

    private static DynamicObject reference(DynamicObject ref, int depth, boolean refresh) {
        String entity = ref.getDataEntityType().getName();
        if (refresh && depth < 3 && entity != null) {
            DynamicObject stored = table(entity).get(key(ref.getPkValue()));
            if (stored != null) {
                return copy(stored, EntityMetadataCache.getDataEntityType(entity), depth + 1, true);
            }
        }
        return depth < 6 ? copy(ref, ref.getDataEntityType(), depth + 1, refresh) : ref;
    }

    /**
     * Loads the object that a reference property points at when only its id is known: {owner's type,
     * property, target entity or null} and the id.
     */
    public static DynamicObject loadReference(String[] typeAndProperty, Object id) {
        String target = typeAndProperty.length > 2 && typeAndProperty[2] != null ? typeAndProperty[2]
                : referenceTarget(typeAndProperty[0], typeAndProperty[1]);
        return target == null ? null : loadById(target, id);
    }

    private static String referenceTarget(String type, String property) {
        if (type == null) {
            return null;
        }
        IDataEntityProperty p = EntityMetadataCache.isKnown(type) ? EntityMetadataCache.getDataEntityType(type).getProperty(property) : null;
        if (p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() != null) {
            return ((BasedataProp) p).getBaseEntityId();
        }
        return REFS.get((type + "." + property).toLowerCase());
    }
}
