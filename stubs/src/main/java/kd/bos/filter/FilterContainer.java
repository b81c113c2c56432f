// Stands in for the host platform's class of that name: a list's filter panel, with F7 pickers.
package kd.bos.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;

public class FilterContainer extends BasedataEdit {
    public FilterContainer(String key) {
        super(key);
    }

    private String fieldKey;

    /** The user clicks the F7 of one of the panel's fields: the event names that field of the list's entity. */
    public BeforeF7SelectEvent beforeF7Select(String fieldKey) {
        this.fieldKey = fieldKey;
        try {
            return beforeF7Select(-1);
        } finally {
            this.fieldKey = null;
        }
    }

    @Override
    public IDataEntityProperty getProperty() {
        return fieldKey == null ? super.getProperty() : getModel().getProperty(fieldKey);
    }
}
