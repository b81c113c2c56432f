/*
 * List provider built from a bill form id, org id and view that returns false for
 * isOnlyPK4SelectedAllRows and never turns on default ordering.
 */
package kd.bd.master.list;

import kd.bos.bd.provider.BaseDataListProvider;
import kd.bos.form.IFormView;

/**
 * 主数据列表数据提供者，按传入的组织查询
 */
public class MasterListDataProvider extends BaseDataListProvider {
	public MasterListDataProvider(String billFormId, Long orgId, IFormView view) {
		super(billFormId, orgId, view);
	}

    @Override
    protected boolean isOnlyPK4SelectedAllRows() {
        return false;
    }

	/**
	 * 始终不使用默认排序
	 * @param defaultOrder
	 */
    @Override
	public void setDefaultOrder(boolean defaultOrder) {
		// The argument is ignored and false is always passed on.
		super.setDefaultOrder(false);
    }

	@Override
	public int getBillDataCount() {
    	return super.getBillDataCount();
	}

	@Override
	public int getRealCount() {
		return super.getRealCount();
	}
}
