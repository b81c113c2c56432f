// Stands in for the host platform's class of that name: a hyperlink of a list row was clicked.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

public class HyperLinkClickArgs {
    public HyperLinkClickArgs(HyperLinkClickEvent hyperLinkClickEvent, ListSelectedRow currentRow) {
    }

    public void setCancel(boolean cancel) {
    }
}
