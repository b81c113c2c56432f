// Stands in for the host platform's class of that name: the runtime layouts the host's part registered.
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    private static final Map<String, FormMetadata> FORMS = new ConcurrentHashMap<>();

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return FORMS.computeIfAbsent(id, FormMetadata::new);
    }

    /** Host's part: a form's layout. */
    public static void register(FormMetadata form) {
        FORMS.put(form.getKey(), form);
    }
}
