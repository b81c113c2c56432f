// Stands in for the host platform's class of that name: a column of a list's filter panel.
package kd.bos.filter;

public class FilterColumn {
    private String fieldName;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
