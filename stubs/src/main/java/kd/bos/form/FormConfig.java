// Stands in for the host platform's class of that name: a form's configuration.
package kd.bos.form;

import kd.bos.entity.EntityMetadataCache;

public class FormConfig {
    private final String entityTypeId;

    public FormConfig(String formId, String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    /** The application of the form's entity. */
    public String getAppId() {
        return EntityMetadataCache.getDataEntityType(entityTypeId).getAppId();
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
