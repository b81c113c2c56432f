// The host's part: subscribes event plug-ins (by class name) to a business event, as metadata would, and
// sends them an entity event with the records' keys.
package kd.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.TypesContainer;

public final class BizEvents {
    private static final Map<String, List<String>> SUBSCRIBED = new ConcurrentHashMap<>();
    private static final AtomicLong EVENT_IDS = new AtomicLong();

    private BizEvents() {
    }

    public static void subscribe(String eventNumber, String... classNames) {
        SUBSCRIBED.computeIfAbsent(eventNumber, k -> new ArrayList<>()).addAll(List.of(classNames));
    }

    /** Sends the event to each subscriber in turn; returns what each handler returned. */
    public static List<Object> fire(String eventNumber, String entityNumber, List<String> businesskeys) {
        EntityEvent evt = new EntityEvent(EVENT_IDS.incrementAndGet(), entityNumber, businesskeys);
        List<Object> results = new ArrayList<>();
        for (String name : SUBSCRIBED.getOrDefault(eventNumber, new ArrayList<>())) {
            results.add(((IEventServicePlugin) TypesContainer.createInstance(name)).handleEvent(evt));
        }
        return results;
    }
}
