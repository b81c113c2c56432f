// Stands in for the host platform's class of that name: builds an SQL text and its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            params.addAll(Arrays.asList(values));
        }
        return this;
    }

    /** " field in (?, ?, ...)" with one parameter per value. */
    public SqlBuilder appendIn(String field, Collection<?> values) {
        return appendIn(field, values.toArray());
    }

    public SqlBuilder appendIn(String field, Object[] values) {
        sql.append(' ').append(field).append(" in (");
        if (values.length == 0) {
            sql.append("null");
        }
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(values[i]);
        }
        sql.append(") ");
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
