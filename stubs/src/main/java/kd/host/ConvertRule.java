// The host's part: a conversion rule as metadata would hold it (source, target, field map, convert plug-ins).
package kd.host;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConvertRule {
    private static final Map<String, ConvertRule> RULES = new ConcurrentHashMap<>();

    public final String id;
    public final String source;
    public final String target;
    /** Target field from source field. */
    public final Map<String, String> fields = new LinkedHashMap<>();
    public final List<String> plugIns = new ArrayList<>();
    /** Source ids this rule has already pushed. */
    public final Set<Object> pushed = new HashSet<>();

    private ConvertRule(String id, String source, String target) {
        this.id = id;
        this.source = source;
        this.target = target;
    }

    public static ConvertRule bind(String id, String source, String target) {
        ConvertRule rule = new ConvertRule(id, source, target);
        RULES.put(id, rule);
        return rule;
    }

    public static ConvertRule get(String id) {
        return id == null ? null : RULES.get(id);
    }

    public ConvertRule map(String targetField, String sourceField) {
        fields.put(targetField, sourceField);
        return this;
    }

    public ConvertRule plugIn(String className) {
        plugIns.add(className);
        return this;
    }
}
