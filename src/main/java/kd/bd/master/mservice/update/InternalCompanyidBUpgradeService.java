/*
 * Copies each positive finternalcompanyid from t_bd_customer and t_bd_supplier into the row with
 * the same fid in t_bd_customer_b and t_bd_supplier_b. beforeExecuteSqlWithResult runs the
 * customer copy and then the supplier copy on a route built from dbKey. Each copy first reads
 * every qualifying row into a list of parameterised updates, and only then writes them as one
 * batch inside a transaction. The two copies are independent, so a customer failure does not stop
 * the supplier copy.
 */
package kd.bd.master.mservice.update;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlObject;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.StringUtils;

/**
 * 将客户、供应商主表的内部业务单元同步到对应的 _b 表
 */
public class InternalCompanyidBUpgradeService implements IUpgradeService {
    private static final Log log = LogFactory.getLog(InternalCompanyidBUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        String customerSql = "select fid,finternalcompanyid from t_bd_customer where finternalcompanyid>0";
        String supplierSql = "select fid,finternalcompanyid from t_bd_supplier where finternalcompanyid>0";

        // Both copies read and write through this one route.
        DBRoute dbRoute = new DBRoute(dbKey);


        // Reports failure when either table could not be read or written; errors are logged.
        boolean success = true;
        try {
            this.updateCustomerInternalCompanyidB(dbRoute, customerSql);
        } catch (RuntimeException ex) {
            success = false;
        }

        try {
            this.updateSupplierInternalCompanyidB(dbRoute, supplierSql);
        } catch (RuntimeException ex) {
            success = false;
        }
        result.setSuccess(success);

        return result;
    }

    /**
     * Reads customer rows with a positive finternalcompanyid and writes that value into
     * t_bd_customer_b by fid; a fid with no _b row simply updates nothing.
     */
    private void updateCustomerInternalCompanyidB(final DBRoute dbRoute, String customerSql) {
        List<SqlObject> sqlObjs = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), dbRoute, customerSql, null);) {
            SqlParameter[] params = null;
            if (ds.hasNext()) {
                for (Row row : ds) {
                    // Rows with a null or empty fid are skipped; every kept row adds one update,
                    // so N qualifying rows give N batch entries.
                    if (row.getString("fid") != null
                            && !StringUtils.isEmpty(String.valueOf(row.getString("fid")))) {
                        // The value comes first and the id second, matching the placeholder order
                        // of the update text.
                        params = new SqlParameter[] {
                                new SqlParameter("finternalcompanyid", -5, row.getLong("finternalcompanyid")),
                                new SqlParameter("fid", -5, row.getLong("fid"))};
                        sqlObjs.add(new SqlObject(
                                "update t_bd_customer_b set finternalcompanyid = ? where Fid= ?",
                                params));
                    }
                }
            }
        } catch (Throwable ex) {
            // A read failure is logged and rethrown, so no rows collected before it are written.
            log.error(ex.getMessage());
            throw new RuntimeException(ex);
        }

        try (TXHandle tx = TX.required(this.getClass().getName())) {
            try {
                // With no qualifying rows nothing is written, though the transaction is still
                // opened and closed.
                if (sqlObjs.size() > 0) {
                    List<Object[]> params = new ArrayList<>(sqlObjs.size());
                    for (SqlObject sqlObject : sqlObjs) {
                        params.add(sqlObject.getParams());
                    }
                    // Every collected object holds the same SQL text, so the first one's text
                    // serves the whole batch and only the parameter arrays differ.
                    DB.executeBatch(dbRoute, sqlObjs.get(0).getSql(), params);
                }
            } catch (Throwable ex) {
                // Marks the transaction for rollback instead of commit when the handle closes, and
                // the rethrow makes the caller report failure.
                tx.markRollback();
                log.error(ex.getMessage());
                throw new RuntimeException(ex);
            }
        }

    }


    /**
     * Same read-then-batch steps as the customer copy, applied from t_bd_supplier to
     * t_bd_supplier_b.
     */
    private void updateSupplierInternalCompanyidB(final DBRoute dbRoute, String supplierSql) {
        List<SqlObject> sqlObjs = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), dbRoute, supplierSql, null);) {
            SqlParameter[] params = null;
            if (ds.hasNext()) {
                for (Row row : ds) {
                    if (row.getString("fid") != null
                            && !StringUtils.isEmpty(String.valueOf(row.getString("fid")))) {
                        params = new SqlParameter[] {
                                new SqlParameter("finternalcompanyid", -5, row.getLong("finternalcompanyid")),
                                new SqlParameter("fid", -5, row.getLong("fid"))};
                        sqlObjs.add(new SqlObject(
                                "update t_bd_supplier_b set finternalcompanyid = ? where fid= ?",
                                params));
                    }
                }
            }
        } catch (Throwable ex) {
            // Like the customer read, an error here stops the supplier copy before anything is
            // written.
            log.error(ex.getMessage());
            throw new RuntimeException(ex);
        }

        try (TXHandle tx = TX.required(this.getClass().getName())) {
            try {
                if (sqlObjs.size() > 0) {
                    List<Object[]> params = new ArrayList<>(sqlObjs.size());
                    for (SqlObject sqlObject : sqlObjs) {
                        params.add(sqlObject.getParams());
                    }
                    DB.executeBatch(dbRoute, sqlObjs.get(0).getSql(), params);
                }
            } catch (Throwable ex) {
                tx.markRollback();
                log.error(ex.getMessage());
                throw new RuntimeException(ex);
            }
        }

    }
}
