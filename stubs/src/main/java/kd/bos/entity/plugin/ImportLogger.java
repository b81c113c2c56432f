// Stands in for the host platform's class of that name: an import's messages by row; a run reads them back.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ImportLogger {
    private final Map<Integer, List<String>> logs = new TreeMap<>();
    private final Set<Integer> failed = new TreeSet<>();
    private Integer lastRow;

    public ImportLogger log(Integer rowIndex, String message) {
        logs.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
        lastRow = rowIndex;
        return this;
    }

    public ImportLogger logAll(Integer rowIndex, List<ImportLog> importLogs) {
        for (ImportLog l : importLogs) {
            log(rowIndex, l.getMessage());
        }
        lastRow = rowIndex;
        return this;
    }

    /** Marks the row last logged as failed. */
    public ImportLogger fail() {
        if (lastRow != null) {
            failed.add(lastRow);
        }
        return this;
    }

    public Map<Integer, List<String>> getLogs() {
        return logs;
    }

    public Set<Integer> getFailedRows() {
        return failed;
    }

    @Override
    public String toString() {
        return "failed " + failed + " " + logs;
    }

    public static class ImportLog {
        private final String message;

        public ImportLog(String field, String message) {
            this.message = message;
        }

        public ImportLog(String message) {
            this("", message);
        }

        public String getMessage() {
            return message;
        }
    }
}
