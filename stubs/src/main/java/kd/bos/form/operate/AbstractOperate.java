// Stands in for the host platform's class of that name: an operation run from a form.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private final String operateKey;
    private final String operateName;
    private final OperateOption option = OperateOption.create();
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    protected AbstractOperate(String operateKey, String operateName, IFormView view) {
        this.operateKey = operateKey;
        this.operateName = operateName;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperateName() {
        return operateName;
    }

    public OperateOption getOption() {
        return option;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }
}
