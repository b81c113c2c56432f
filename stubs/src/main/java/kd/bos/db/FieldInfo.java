// Stands in for the host platform's class of that name: a column of a table.
package kd.bos.db;

public class FieldInfo {
    private final String fieldName;

    public FieldInfo(String fieldName, int dataType) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
