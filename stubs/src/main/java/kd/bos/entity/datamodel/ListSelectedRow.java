// Stands in for the host platform's class of that name: a selected list row.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public ListSelectedRow(Object primaryKeyValue, boolean selected) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setNumber(String number) {
    }

    public void setName(String name) {
    }

    public void setRowKey(int rowKey) {
    }

    /** The primary key's text. */
    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
