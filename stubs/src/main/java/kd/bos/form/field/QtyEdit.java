// Stands in for the host platform's class of that name: the editor of a quantity field.
package kd.bos.form.field;

public class QtyEdit extends FieldEdit {
    public QtyEdit(String key) {
        super(key);
    }
}
