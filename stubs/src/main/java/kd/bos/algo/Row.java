// Stands in for the host platform's interface of that name: one row of a DataSet.
package kd.bos.algo;


public interface Row {
    Object get(int index);

    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    default Long getLong(int index) {
        Object v = get(index);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    Integer getInteger(String field);
}
