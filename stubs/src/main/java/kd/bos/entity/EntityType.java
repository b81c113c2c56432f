// Stands in for the host platform's class of that name: an entity type whose properties are typed as fields.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.SubEntryProp;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    @Override
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) super.getProperty(name);
    }

    /** A property of this type or of one of its entries' rows. */
    public DynamicProperty findProperty(String name) {
        DynamicProperty p = getProperty(name);
        for (IDataEntityProperty e : getProperties()) {
            if (p == null && e instanceof EntryProp
                    && ((EntryProp) e).getDynamicCollectionItemPropertyType() instanceof EntityType) {
                p = ((EntityType) ((EntryProp) e).getDynamicCollectionItemPropertyType()).findProperty(name);
            }
        }
        return p;
    }

    @Override
    protected IDataEntityProperty newProperty(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectType item = getEntryType(name);
            return this instanceof EntryType ? new SubEntryProp(name, item) : new EntryProp(name, item);
        }
        if (value instanceof DynamicObject) {
            return new BasedataProp(name, ((DynamicObject) value).getDataEntityType().getName());
        }
        return new FieldProp(name, value.getClass());
    }

    @Override
    protected DynamicObjectType newEntryType(String entryName) {
        return new EntryType(entryName);
    }
}
