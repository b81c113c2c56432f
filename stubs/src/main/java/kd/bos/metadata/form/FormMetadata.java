// Stands in for the host platform's class of that name: a form's layout, as its controls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class FormMetadata {
    private final String key;
    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
