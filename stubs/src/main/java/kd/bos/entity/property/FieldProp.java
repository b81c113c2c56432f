// Stands in for the host platform's class of that name: a field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty implements IFieldHandle {

    public FieldProp(String name, Class<?> type) {
        super(name, type);
    }
}
