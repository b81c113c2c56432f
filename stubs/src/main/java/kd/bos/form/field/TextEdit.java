// Stands in for the host platform's class of that name: the editor of a text field (its button is clicked).
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
    public TextEdit(String key) {
        super(key);
    }
}
