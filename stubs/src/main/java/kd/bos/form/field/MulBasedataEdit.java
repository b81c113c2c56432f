// Stands in for the host platform's class of that name: the editor of a multi-valued base-data field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
    public MulBasedataEdit(String key, String baseEntityId) {
        super(key, baseEntityId);
    }
}
