// Stands in for the host platform's interface of that name: an operation plug-in's say over each imported row.
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

public interface IImportPlugin {
    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option,
            List<ImportLogger.ImportLog> importlogs) {
        return true;
    }

    default void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> importlogs) {
    }
}
