// Stands in for the host platform's class of that name: what a list (or an F7 list) is opened with.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.tree.TreeFilterParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final TreeFilterParameter treeFilterParameter = new TreeFilterParameter();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    private long useOrgId;

    public long getUseOrgId() {
        return useOrgId;
    }

    public void setUseOrgId(long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public void setF7Style(int f7Style) {
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    /**
     * The flag is dropped in this stub, so nothing here tells single from multiple choice; the
     * host's parameter keeps it for the list it opens.
     */
    public void setMultiSelect(boolean multiSelect) {
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public TreeFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] pks) {
        selectedRows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            selectedRows.add(new kd.bos.entity.datamodel.ListSelectedRow(pk));
        }
    }
}
