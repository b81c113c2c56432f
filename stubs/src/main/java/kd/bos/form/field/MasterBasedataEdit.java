// Stands in for the host platform's class of that name: the editor of a master-data field.
package kd.bos.form.field;

public class MasterBasedataEdit extends BasedataEdit {
    public MasterBasedataEdit(String key, String baseEntityId) {
        super(key, baseEntityId);
    }
}
