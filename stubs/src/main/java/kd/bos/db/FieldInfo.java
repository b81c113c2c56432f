// Stands in for the host platform's class of that name: a column of a table.
package kd.bos.db;

public class FieldInfo {
    private final String fieldName;
    private final int dataType;

    public FieldInfo(String fieldName, int dataType) {
        this.fieldName = fieldName;
        this.dataType = dataType;
    }

    /** The column's JDBC type. */
    public int getDataType() {
        return dataType;
    }

    public String getFieldName() {
        return fieldName;
    }
}
