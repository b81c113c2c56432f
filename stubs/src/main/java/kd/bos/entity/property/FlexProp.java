// Stands in for the host platform's class of that name: a flexible (auxiliary) field over a base property.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    private String basePropertyKey;

    public FlexProp(String name, String baseEntityId, String basePropertyKey) {
        super(name, baseEntityId);
        this.basePropertyKey = basePropertyKey;
    }

    public String getBasePropertyKey() {
        return basePropertyKey;
    }
}
