// Stands in for the host platform's class of that name: adds filters to base-data lookups.
package kd.bos.base;

import java.io.Serializable;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public abstract class AbstractBasedataController implements Serializable {
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
    }
}
