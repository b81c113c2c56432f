// Stands in for the host platform's class of that name: a reference to assistant data of one type.
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
    private String asstTypeId;

    public AssistantProp(String name, String asstTypeId) {
        super(name, "bos_assistantdata_detail");
        this.asstTypeId = asstTypeId;
    }

    public String getAsstTypeId() {
        return asstTypeId;
    }
}
