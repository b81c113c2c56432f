// Stands in for the host platform's class of that name: the editor of an auxiliary-property field.
package kd.bos.form.field;

public class AssistantFlexEdit extends BasedataEdit {
    public AssistantFlexEdit(String key, String baseEntityId) {
        super(key, baseEntityId);
    }
}
