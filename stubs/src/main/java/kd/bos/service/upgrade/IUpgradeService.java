// Stands in for the host platform's interface of that name: a step that the upgrade runs around a script.
package kd.bos.service.upgrade;

import java.util.Map;

public interface IUpgradeService {
    default Map<String, Object> beforeExecuteSql(String version, String fileName, String dbRouteKey, String script) {
        return null;
    }

    default Map<String, Object> afterExecuteSql(String version, String fileName, String dbRouteKey, String script) {
        return null;
    }

    default UpgradeResult beforeExecuteSqlWithResult(String version, String fileName, String dbRouteKey, String script) {
        return new UpgradeResult();
    }

    default UpgradeResult afterExecuteSqlWithResult(String version, String fileName, String dbRouteKey, String script) {
        return new UpgradeResult();
    }
}
