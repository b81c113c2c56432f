// Stands in for the host platform's class of that name: calls the plug-ins bound to an extension point.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.host.Extensions;

public class PluginProxy<T> {
    private final T defaultPlugin;
    private final List<T> plugins;

    private PluginProxy(T defaultPlugin, List<T> plugins) {
        this.defaultPlugin = defaultPlugin;
        this.plugins = plugins;
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extPointId) {
        return create(null, type, extPointId);
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointId) {
        return new PluginProxy<>(defaultPlugin, Extensions.plugins(type, extPointId));
    }

    public List<T> getPlugins() {
        return plugins;
    }

    /** Calls every bound plug-in (the default one when none is bound) and returns their answers. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        List<T> targets = plugins.isEmpty() && defaultPlugin != null ? List.of(defaultPlugin) : plugins;
        for (T plugin : targets) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
