// The host's part: the features that the product mode includes per application; none unless granted, so
// by default every feature is restricted ("black").
package kd.host;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ProductMode {
    private static final Set<String> GRANTED = ConcurrentHashMap.newKeySet();

    private ProductMode() {
    }

    public static void grant(String appId, String feature) {
        GRANTED.add(appId + "#" + feature);
    }

    public static void clear() {
        GRANTED.clear();
    }

    public static boolean isRestricted(String appId, String feature) {
        return !GRANTED.contains(appId + "#" + feature);
    }
}
