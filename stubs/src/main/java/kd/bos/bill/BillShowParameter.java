// Stands in for the host platform's class of that name: what a bill form is opened with.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
        setStatus(billStatus == BillOperationStatus.ADDNEW ? OperationStatus.ADDNEW
                : billStatus == BillOperationStatus.VIEW ? OperationStatus.VIEW : OperationStatus.EDIT);
    }
}
