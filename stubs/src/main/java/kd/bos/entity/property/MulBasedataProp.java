// Stands in for the host platform's class of that name: several references kept as rows of "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, DynamicObjectCollection.class);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
