// Stands in for the host platform's interface of that name.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    LocaleString getDisplayName();

    IDataEntityType getParent();

    String getAlias();
}
