// Stands in for the host platform's class of that name: form configurations (a form's entity is the form's
// own key unless the host's part registered another one).
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FormMetadataCache {
    private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();

    public static FormConfig getFormConfig(String formId) {
        return CONFIGS.computeIfAbsent(formId, k -> new FormConfig(k, k));
    }

    /** Host's part: the entity behind a form. */
    public static void register(String formId, String entityTypeId) {
        CONFIGS.put(formId, new FormConfig(formId, entityTypeId));
    }
}
