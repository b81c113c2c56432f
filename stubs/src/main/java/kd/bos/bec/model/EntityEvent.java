// Stands in for the host platform's class of that name: an entity event carrying the records' keys.
package kd.bos.bec.model;

import java.util.List;

public class EntityEvent extends KDBizEvent {
    private final List<String> businesskeys;

    public EntityEvent(Long eventId, String entityNumber, List<String> businesskeys) {
        super(eventId);
        this.businesskeys = businesskeys;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }
}
