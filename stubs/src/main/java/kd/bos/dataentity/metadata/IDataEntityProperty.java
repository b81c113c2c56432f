// Stands in for the host platform's interface of that name.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();

    LocaleString getDisplayName();

    String getAlias();
}
