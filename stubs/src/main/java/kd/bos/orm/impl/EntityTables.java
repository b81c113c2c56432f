// Stands in for the host platform's ORM writing an entity's main row to its table: T_ + the entity key, where
// the schema has one. Columns are F + the property name without underscores, or that plus ID.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;

final class EntityTables {
    /** A value that no column takes. */
    private static final Object SKIP = new Object();
    /** Table to its columns (but FID) and their JDBC types; empty where the schema has no such table. */
    private static final Map<String, Map<String, Integer>> COLUMNS = new ConcurrentHashMap<>();
    /** Table to the ids of the rows the store wrote there. */
    private static final Map<String, Set<Object>> WRITTEN = new ConcurrentHashMap<>();

    private EntityTables() {
    }

    private static String table(String entity) {
        return "T_" + entity.toUpperCase();
    }

    private static Map<String, Integer> columns(String table) {
        return COLUMNS.computeIfAbsent(table, t -> {
            Map<String, Integer> columns = new LinkedHashMap<>();
            if (DB.exitsTable(DBRoute.basedata, t)) {
                for (FieldInfo f : DB.getFieldInfo(DBRoute.basedata, t)) {
                    columns.put(f.getFieldName().toUpperCase(), f.getDataType());
                }
                columns.remove("FID");
            }
            return columns;
        });
    }

    /** Writes the row's values over its main row in the table (new columns keep their defaults). */
    static void write(DynamicObject row) {
        String table = table(row.getDataEntityType().getName());
        Map<String, Integer> columns = columns(table);
        Object id = MemoryStore.key(row.getPkValue());
        if (columns.isEmpty() || !(id instanceof Long)) {
            return;
        }
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            String column = "F" + e.getKey().replace("_", "").toUpperCase();
            column = columns.containsKey(column) ? column : column + "ID";
            Object v = value(e.getValue(), columns.get(column));
            if (v != SKIP) {
                values.putIfAbsent(column, v);
            }
        }
        List<Object> params = new ArrayList<>(values.values());
        params.add(0, id);
        String names = String.join(", ", values.keySet());
        DB.update(DBRoute.basedata, "MERGE INTO " + table + " (FID" + (names.isEmpty() ? "" : ", " + names) + ") KEY (FID) VALUES ("
                + String.join(", ", Collections.nCopies(params.size(), "?")) + ")", params.toArray());
        WRITTEN.computeIfAbsent(table, t -> ConcurrentHashMap.newKeySet()).add(id);
    }

    /** A property value as the column of that JDBC type keeps it: a reference gives its id, a boolean '1' or '0'. */
    private static Object value(Object v, Integer type) {
        if (type == null || v == null || v instanceof DynamicObjectCollection) {
            return SKIP;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            v = (Boolean) v ? "1" : "0";
        }
        switch (type) {
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.DECIMAL:
            case Types.NUMERIC:
                try {
                    return v instanceof Number ? v : new BigDecimal(v.toString().trim());
                } catch (NumberFormatException e) {
                    return SKIP;
                }
            case Types.TIMESTAMP:
            case Types.DATE:
                return v instanceof java.util.Date ? new java.sql.Timestamp(((java.util.Date) v).getTime()) : SKIP;
            default:
                return v.toString();
        }
    }

    static void delete(String entity, Object id) {
        String table = table(entity);
        Object key = MemoryStore.key(id);
        if (!columns(table).isEmpty() && key instanceof Long) {
            deleteRow(table, key);
        }
    }

    /** Removes the rows the store wrote; rows that only SQL wrote stay. */
    static void clear() {
        WRITTEN.forEach((table, ids) -> ids.forEach(id -> deleteRow(table, id)));
        WRITTEN.clear();
    }

    private static void deleteRow(String table, Object id) {
        DB.update(DBRoute.basedata, "DELETE FROM " + table + " WHERE FID = ?", new Object[] {id});
    }
}
