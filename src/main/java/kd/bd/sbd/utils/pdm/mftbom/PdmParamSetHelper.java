/*
 * Reads a PDM parameter from t_pdm_paramset on the scm route, counting only rows with status C and
 * enable 1. The result is true when fvalue is "true" in any case or is "1". It is false when
 * fvalue is anything else or when no row matches.
 */
package kd.bd.sbd.utils.pdm.mftbom;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * PDM参数设置：已审核、可用的参数值
 */
public class PdmParamSetHelper {

    private static final String QUERYSQL = "select fvalue from t_pdm_paramset where fnumber = ? and fstatus = 'C' and fenable = '1' ";

    public static boolean getBooleanParamValue(String number) {
        try (DataSet ds = DB.queryDataSet(PdmParamSetHelper.class.getName(), DBRoute.of("scm"), QUERYSQL, new Object[] {number})) {
            // Returns inside the loop, so only the first row is read. Try-with-resources still
            // closes the DataSet on that early return.
            for (Row row : ds) {
                return "true".equalsIgnoreCase(row.getString("fvalue")) || "1".equals(row.getString("fvalue"));
            }
        }
        return false;
    }
}
