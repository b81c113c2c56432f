// Stands in for the host platform's class of that name: a business event with its id.
package kd.bos.bec.model;

public class KDBizEvent {
    private final Long eventId;

    public KDBizEvent(Long eventId) {
        this.eventId = eventId;
    }

    public Long getEventId() {
        return eventId;
    }
}
