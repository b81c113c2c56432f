// Stands in for the host platform's class of that name: a named, typed SQL parameter value.
package kd.bos.db;

public class SqlParameter {
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
