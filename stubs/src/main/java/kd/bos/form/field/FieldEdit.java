// Stands in for the host platform's class of that name: the editor of a field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class FieldEdit extends Control {
    public FieldEdit(String key) {
        super(key);
    }

    public String getFieldKey() {
        return key;
    }

    public IDataEntityProperty getProperty() {
        return getModel().getProperty(key);
    }

    public void setMustInput(boolean mustInput) {
        ((FormView) view).setMustInput(key, mustInput);
    }

    public void setCaption(LocaleString caption) {
        ((FormView) view).setCaption(key, caption == null ? null : caption.toString());
    }

    public void setEnable(String fieldKey, boolean enable, int row) {
        view.setEnable(enable, row, fieldKey == null || fieldKey.isEmpty() ? key : fieldKey);
    }
}
