/*
 * Runs the invoice-type data copy after the upgrade SQL has executed and reports it through an
 * UpgradeResult map; the before-SQL hook does nothing and returns null.
 */
package kd.bd.master.mservice.update;

import java.util.Map;

import kd.bd.master.mservice.upgrade.UpgradeInvoiceTypeByCrossDatabase;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.upgrade.UpgradeResult;
import kd.bos.service.upgrade.IUpgradeService;

public class InvoiceTypeUpgradeServiceImpl implements IUpgradeService {
    @Override
    public Map<String, Object> beforeExecuteSql(String version, String fileName, String dbRouteKey, String script) {
        return null;
    }

    @Override
    public Map<String, Object> afterExecuteSql(String version, String fileName, String dbRouteKey, String script) {
        // The result is marked with level warning from the start. On success the map is returned.
        // Any exception from the copy is recorded on the result and then rethrown as a KDException
        // with the SQL error code, so on failure the caller gets the exception rather than the
        // map.
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setEl("warning");
        try {
            upgradeResult.setLog(ResManager.loadKDString("已开始执行发票类型升级。",
                    "ExpenseItemUpgradeServiceImpl_0",
                    "bd-master-mservice", new Object[0]));
            UpgradeInvoiceTypeByCrossDatabase upgradeInvoiceTypeByCrossDatabase = new UpgradeInvoiceTypeByCrossDatabase();
            upgradeInvoiceTypeByCrossDatabase.excute();

            upgradeResult.setLog(ResManager.loadKDString("发票类型升级执行完毕",
                    "ExpenseItemUpgradeServiceImpl_1",
                    "bd-master-mservice", new Object[0]));

        }catch (Exception e) {
            upgradeResult.setErrorInfo(e.getMessage());
            upgradeResult.setSuccess(false);
            throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e.getMessage())});
        }
        return upgradeResult.toMap();
    }
}
