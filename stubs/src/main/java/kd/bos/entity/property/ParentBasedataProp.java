// Stands in for the host platform's class of that name: the parent reference of a tree base data.
package kd.bos.entity.property;

public class ParentBasedataProp extends GroupProp {
    private String longNumberDLM = ".";

    public ParentBasedataProp(String name, String baseEntityId, String longNumberDLM) {
        super(name, baseEntityId);
        this.longNumberDLM = longNumberDLM;
    }

    public String getLongNumberDLM() {
        return longNumberDLM;
    }
}
