// Stands in for the host platform's class of that name: a tree list filters its rows by the focused node.
package kd.bos.list.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BuildTreeListFilterEvent extends EventObject {
    public BuildTreeListFilterEvent(Object source, Object nodeId, List<QFilter> filters) {
        super(source);
    }

    public void setCancel(boolean cancel) {
    }
}
