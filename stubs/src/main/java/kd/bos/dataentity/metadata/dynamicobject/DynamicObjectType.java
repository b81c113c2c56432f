// Stands in for the host platform's class of that name: an entity name and the properties seen or registered.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private String name;
    private LocaleString displayName;
    private String alias;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicObjectType> entryTypes = new ConcurrentHashMap<>();

    public DynamicObjectType(String name) {
        setName(name);
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
        this.alias = name == null ? null : "t_" + name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public synchronized void addProperty(IDataEntityProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            properties.remove(old);
        }
        properties.add(property);
        if (property instanceof DynamicProperty) {
            ((DynamicProperty) property).setParent(this);
        }
    }

    /** Registers a property the first time a value is set under its name, typed by that value. */
    public synchronized void ensureProperty(String name, Object value) {
        if (properties.get(name) != null || value == null) {
            return;
        }
        addProperty(newProperty(name, value));
    }

    /** The property made for a value first set under a name: typed by that value. */
    protected IDataEntityProperty newProperty(String name, Object value) {
        Class<?> type = value instanceof DynamicObject ? DynamicObject.class
                : value instanceof DynamicObjectCollection ? DynamicObjectCollection.class : value.getClass();
        return new DynamicProperty(name, type);
    }

    protected DynamicObjectType newEntryType(String entryName) {
        return new DynamicObjectType(entryName);
    }

    /** The row type of the entry (or sub-entry) collection kept under a property name. */
    public DynamicObjectType getEntryType(String entryName) {
        return entryTypes.computeIfAbsent(entryName.toLowerCase(), k -> newEntryType(entryName));
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
