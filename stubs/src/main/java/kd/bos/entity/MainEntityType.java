// Stands in for the host platform's class of that name: the type of a bill or base-data entity.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {
    private final kd.bos.entity.property.LongProp primaryKey = new kd.bos.entity.property.LongProp("id");
    private String appId;

    public MainEntityType(String name) {
        super(name);
    }

    public kd.bos.entity.property.LongProp getPrimaryKey() {
        return primaryKey;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            fields.put(p.getName(), p);
        }
        return fields;
    }
}
