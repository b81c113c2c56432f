// Stands in for the host platform's interface of that name: a property shown as a field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public interface IFieldHandle {
    LocaleString getDisplayName();
}
