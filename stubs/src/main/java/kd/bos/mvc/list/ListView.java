// Stands in for the host platform's class of that name: a list form.
package kd.bos.mvc.list;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseModel;

public class ListView extends AbstractListView {
    public ListView(ListShowParameter parameter, BaseModel model) {
        super(parameter, model);
    }
}
