// Stands in for the host platform's class of that name: the entity and the options of one import.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportContext {
    private final String billFormId;
    private final Map<String, Object> option;
    /** Reference field to the entity it points at, as metadata would tell. */
    private final Map<String, String> refEntities = new HashMap<>();
    /** The template's fields that may serve as the key of an override import. */
    private final List<String> keyFields = new ArrayList<>();

    public ImportContext(String billFormId, Map<String, Object> option) {
        this.billFormId = billFormId;
        this.option = option == null ? new HashMap<>() : option;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public Map<String, String> getRefEntities() {
        return refEntities;
    }

    public List<String> getKeyFields() {
        return keyFields;
    }
}
