// Stands in for the host platform's class of that name: rows were deleted from an entry.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class AfterDeleteRowEventArgs {
    public AfterDeleteRowEventArgs(EntryProp entryProp, int[] rowIndexs) {
    }
}
