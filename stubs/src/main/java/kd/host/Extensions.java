// The host's part: binds extension plug-ins (by class name, as metadata would) to an extension point id.
package kd.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
            try {
                list.add(type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return list;
    }
}
