// Stands in for the host platform's class of that name: a list's base-data rows that an org may use.
package kd.bos.bd.provider;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataListProvider extends ListDataProvider {
    private final String billFormId;
    private Long orgId;

    public BaseDataListProvider(String billFormId, Long orgId, IFormView view) {
        this.billFormId = billFormId;
        this.orgId = orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /** The list's rows that the org may use (all of them without an org). */
    @Override
    public DynamicObject[] getData(String entity, List<QFilter> listFilters, String orderBy) {
        List<QFilter> filters = new ArrayList<>(listFilters);
        if (orgId != null) {
            filters.add(BaseDataServiceHelper.getBaseDataFilter(billFormId, orgId));
        }
        return super.getData(entity, filters, orderBy);
    }

    public int getBillDataCount() {
        QFilter filter = orgId == null ? null : BaseDataServiceHelper.getBaseDataFilter(billFormId, orgId);
        return MemoryStore.load(billFormId, new QFilter[] {filter}, null, -1).size();
    }

    public int getRealCount() {
        return getBillDataCount();
    }
}
