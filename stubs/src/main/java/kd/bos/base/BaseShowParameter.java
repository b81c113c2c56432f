// Stands in for the host platform's class of that name: what a base-data form is opened with.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
    private long useOrgId;

    public long getUseOrgId() {
        return useOrgId;
    }
}
