// Stands in for the host platform's class of that name: one imported record after it entered the model.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportDataEventArgs {
    private final Map<String, Object> sourceData;
    private boolean cancel;
    /** Cancel messages by "entry row,message index". */
    private final Map<String, List<String>> cancelMessages = new LinkedHashMap<>();

    public ImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void addCancelMessage(int row, int col, String message) {
        cancelMessages.computeIfAbsent(row + "," + col, k -> new ArrayList<>()).add(message);
    }

    public void setCancelMessages(int row, int col, List<String> messages) {
        cancelMessages.put(row + "," + col, new ArrayList<>(messages));
    }

    public Map<String, List<String>> getCancelMessages() {
        return cancelMessages;
    }
}
