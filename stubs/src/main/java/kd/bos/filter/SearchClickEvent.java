// Stands in for the host platform's class of that name: the filter panel's values when the user searched;
// "customfilter" holds maps of "FieldName", "Compare" and "Value" lists.
package kd.bos.filter;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class SearchClickEvent extends EventObject {
    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
