// Stands in for the host platform's class of that name: the cache of system parameters read from the database.
package kd.bos.param;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParameterCache {
    /** "appId|viewType|orgId|bookId" to the parameter's values. */
    private static final Map<String, Map<String, Object>> APP_PARAMS = new ConcurrentHashMap<>();

    public static Map<String, Object> get(String key) {
        return APP_PARAMS.get(key);
    }

    public static void put(String key, Map<String, Object> values) {
        APP_PARAMS.put(key, values);
    }

    public static void removeParameter(String cloudId, String appId) {
        APP_PARAMS.keySet().removeIf(k -> appId == null || k.startsWith(appId + "|"));
    }

    public static void removeBatchParameter(String cloudId, String appId) {
        removeParameter(cloudId, appId);
    }
}
