// Stands in for the host platform's class of that name: the editor of a base-data field, with its F7 picker.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();
    private String baseEntityId;

    public BasedataEdit(String key) {
        super(key);
    }

    public BasedataEdit(String key, String baseEntityId) {
        super(key);
        this.baseEntityId = baseEntityId;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!beforeF7SelectListeners.contains(listener)) {
            beforeF7SelectListeners.add(listener);
        }
    }

    /** The F7 button is clicked: the listeners hear of it; the list to show, or null when one cancelled. */
    public BeforeF7SelectEvent beforeF7Select(int row) {
        kd.bos.list.ListShowParameter p = kd.bos.form.ShowFormHelper.createShowListForm(baseEntityId, this instanceof MulBasedataEdit);
        p.getListFilterParameter().getQFilters().addAll(qFilters);
        IDataEntityProperty property = getProperty();
        if (property != null && property.getDisplayName() != null) {
            p.setCaption(property.getDisplayName().toString());
        }
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, property, row, p);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(e);
            if (e.isCancel()) {
                break;
            }
        }
        return e;
    }
}
