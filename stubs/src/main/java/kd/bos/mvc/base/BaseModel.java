// Stands in for the host platform's class of that name: the data model of a form.
package kd.bos.mvc.base;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class BaseModel extends AbstractFormDataModel {
    public BaseModel(MainEntityType type) {
        super(type);
    }
}
