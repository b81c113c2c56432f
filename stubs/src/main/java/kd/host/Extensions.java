// The host's part: binds extension plug-ins (by class name, as metadata would) to an extension point id.
package kd.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;

public final class Extensions {
    private static final Map<String, List<String>> BOUND = new ConcurrentHashMap<>();

    private Extensions() {
    }

    public static void register(String extPointId, String className) {
        BOUND.computeIfAbsent(extPointId, k -> new ArrayList<>()).add(className);
    }

    public static void clear() {
        BOUND.clear();
    }

    /** New instances of the plug-ins bound to the extension point, in order. */
    public static <T> List<T> plugins(Class<T> type, String extPointId) {
        List<T> list = new ArrayList<>();
        for (String name : BOUND.getOrDefault(extPointId, new ArrayList<>())) {
            list.add(type.cast(TypesContainer.createInstance(name)));
        }
        return list;
    }
}
