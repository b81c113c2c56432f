// Stands in for the host platform's class of that name: the editor of a unit field.
package kd.bos.form.field;

public class UnitEdit extends BasedataEdit {
    public UnitEdit(String key, String baseEntityId) {
        super(key, baseEntityId);
    }
}
