// Stands in for the host platform's class of that name: ready-made show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String billFormId, boolean multiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(billFormId);
        p.setLookUp(true);
        p.setMultiSelect(multiSelect);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
