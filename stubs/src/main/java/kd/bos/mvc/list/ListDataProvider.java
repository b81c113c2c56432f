// Stands in for the host platform's class of that name: where a list's rows come from (the store, by the
// list's entity and filters).
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListDataProvider {
    private boolean defaultOrder = true;

    protected boolean isOnlyPK4SelectedAllRows() {
        return true;
    }

    public void setDefaultOrder(boolean defaultOrder) {
        this.defaultOrder = defaultOrder;
    }

    public boolean isDefaultOrder() {
        return defaultOrder;
    }

    /** The list's rows: the entity's stored rows under the list's filters, in the list's order when it has one. */
    public DynamicObject[] getData(String entity, List<QFilter> listFilters, String orderBy) {
        return BusinessDataServiceHelper.load(entity, "id", listFilters.toArray(new QFilter[0]), isDefaultOrder() ? orderBy : null);
    }
}
