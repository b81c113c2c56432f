// Stands in for the host platform's class of that name: a filter constant to resolve on a field.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;

public class FilterContantParserArgs {
    private final String fieldName;
    private final MainEntityType mainEntityType;

    public FilterContantParserArgs(String fieldName, MainEntityType mainEntityType) {
        this.fieldName = fieldName;
        this.mainEntityType = mainEntityType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }
}
