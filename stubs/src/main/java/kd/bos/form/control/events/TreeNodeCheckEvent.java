// Stands in for the host platform's class of that name: a tree node was ticked or unticked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeCheckEvent extends EventObject {
    public TreeNodeCheckEvent(Object source, Object parentNodeId, Object nodeId, boolean checked) {
        super(source);
    }
}
