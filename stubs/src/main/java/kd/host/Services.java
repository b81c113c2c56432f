// The host's part: binds a service name of an application to the class that implements it, as the
// microservice registry would.
package kd.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;

public final class Services {
    private static final Map<String, String> BOUND = new ConcurrentHashMap<>();

    private Services() {
    }

    public static void bind(String appId, String serviceName, String className) {
        BOUND.put(appId + "#" + serviceName, className);
    }

    public static void clear() {
        BOUND.clear();
    }

    /** A new instance of the class bound to the service, or null. */
    public static Object lookup(String appId, String serviceName) {
        String name = BOUND.get(appId + "#" + serviceName);
        return name == null ? null : TypesContainer.createInstance(name);
    }
}
