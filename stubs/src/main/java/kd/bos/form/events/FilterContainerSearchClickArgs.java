// Stands in for the host platform's class of that name: the user searched with the filter panel's values.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

import kd.bos.filter.SearchClickEvent;

public class FilterContainerSearchClickArgs {
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent) {
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    /** The first value of the custom filter on the field, or null. */
    public Object getFilterValue(String fieldName) {
        List<Map<String, List<Object>>> custom = searchClickEvent.getFilterValues().get("customfilter");
        if (custom != null) {
            for (Map<String, List<Object>> f : custom) {
                List<Object> names = f.get("FieldName");
                List<Object> values = f.get("Value");
                if (names != null && !names.isEmpty() && fieldName.equals(names.get(0)) && values != null
                        && !values.isEmpty()) {
                    return values.get(0);
                }
            }
        }
        return null;
    }
}
