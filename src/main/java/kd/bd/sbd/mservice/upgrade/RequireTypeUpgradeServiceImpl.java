/*
 * Migrates manufacturing strategy groups whose require type is still 0 into the require-type
 * tables before an upgrade SQL script runs. It reads the pending strategy ids and all localized
 * names from the sys route, then builds batch parameters for the main table, the localized table
 * and four child tables. All inserts and the closing update run in one new transaction, so a
 * failure rolls every table back together. The update sets each strategy's require type to its own
 * id, so those rows no longer match the pending filter and a second run finds nothing to copy.
 */
package kd.bd.sbd.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class RequireTypeUpgradeServiceImpl implements IUpgradeService {

    /**
     * Returns a successful result only when every query, batch and the update finish without
     * throwing; a failure propagates to the caller instead of producing a failed result.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration,
                                                    String dbKey,
                                                    String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        // 获取未执行升级的计划策略组
        String selSql =
                "select  fid,frequiretype from t_bd_manustrategy where frequiretype = 0";
        DBRoute sysRoute = new DBRoute("sys");
        Set<Long> ids = new HashSet<>(16);
        // These pending ids bound the child-table copies in getRequireTypeParams; an empty set
        // makes each child copy skip its query.
        try (DataSet manustrategyDataSet = DB.queryDataSet(this.getClass().getName(), sysRoute, selSql)) {
            while(manustrategyDataSet.hasNext()) {
                Row row = manustrategyDataSet.next();
                ids.add(row.getLong("fid"));
            }
        }
        // 获取所有计划策略组名称
        String allManustrategyLSql =
                "select fid,fname,flocaleid from t_bd_manustrategy_L";
        Map<Long, Map<String, String>> manustrategyNameMap = new HashMap<>(16);
        // Builds fid -> (locale -> name); a strategy gets one inner entry per locale, and a
        // repeated locale for the same fid keeps the last name read.
        try(DataSet manustrategyDataLSet = DB.queryDataSet(this.getClass().getName(), sysRoute, allManustrategyLSql);) {
            while(manustrategyDataLSet.hasNext()) {
                Row row = manustrategyDataLSet.next();
                Map<String, String> map = manustrategyNameMap.computeIfAbsent(row.getLong("fid"),
                    k -> new HashMap<>(16));
                map.put(row.getString("flocaleid"),row.getString("fname"));
            }
        }

        // Each array's element order must match the placeholders of the insert statement it is
        // batched with.
        List<Object[]> newRequireTypeParams = new ArrayList<>(16);
        List<Object[]> newRequireTypeLParams = new ArrayList<>(16);

        // 获取所有未升级的计划策略组
        String allManustrategySql =
                "select fid,fnumber,frequiretype,FDEMANDOFFSET,FORDERINVOLVEDMRP,FISCURRENTSTOCK,"
                    + "FALLOWDROP,FALLOWINDEPENDENTREQ,FISINWAY FROM T_BD_MANUSTRATEGY WHERE FREQUIRETYPE = 0 ";

        // Nine placeholders take id, master id, number and six flags; the other columns are
        // literals, so every migrated type starts with status C, enabled, and creator and modifier
        // 1.
        String insertRequireTypeSql =
            "INSERT INTO T_BD_REQUIRETYPE (FID,FMASTERID,FNUMBER ,FDEMANDOFFSET,FORDERINVOLVEDMRP,"
                + "FISCURRENTSTOCK,FALLOWDROP,FINDEPENDENTREQ,FISINWAY,FPROJECTREQ,FISADVANCEDEMAND,FDEMANDREDUCE,FSTATUS,FCREATETIME,FMODIFIERID,FENABLE,FMODIFYTIME,FCREATORID)"
                + " VALUES (?,?,?,?,?,?,?,?,?,'0','0','0','C',{ts'2018-08-08  18:08:08'},1,'1',{ts'2018-08-08  18:08:08'},1)";
        String insertRequireTypeLSql =
            "INSERT INTO T_BD_REQUIRETYPE_L (FPKID, FID, FLOCALEID, FNAME) VALUES (?, ?, ?, ?)";
        String insertRequireTypeWaySql =
            "INSERT INTO T_BD_REQUIRETYPE_WAY(FID,FBASEDATAID,FPKID) VALUES (?, ?, ?)";
        // Child rows keep their source FID and FPKID, so the copied entries point at a require
        // type whose id equals the strategy id.
        List<Object[]> newRequireTypeWayParams = getRequireTypeParams("T_BD_MANUSTRATEGY_WAY", ids, sysRoute);
        String insertRequireTypeRangeSql =
            "INSERT INTO T_BD_REQUIRETYPE_RANGE(FID,FBASEDATAID,FPKID) VALUES (?, ?, ?)";
        List<Object[]> newRequireTypeRangeParams = getRequireTypeParams("T_BD_MANUSTRATEGY_RANGE", ids, sysRoute);

        String insertRequireTypeInvSql =
            "INSERT INTO T_BD_REQUIRETYPE_INV(FID,FBASEDATAID,FPKID) VALUES (?, ?, ?)";
        List<Object[]> newRequireTypeInvParams = getRequireTypeParams("T_BD_MANUSTRATEGY_INV", ids, sysRoute);

        String insertRequireTypeNoInvSql =
            "INSERT INTO T_BD_REQUIRETYPE_NO_INV(FID,FBASEDATAID,FPKID) VALUES (?, ?, ?)";
        List<Object[]> newRequireTypeNoInvParams = getRequireTypeParams("T_BD_MANUSTRATEGY_NO_INV", ids, sysRoute);

            // 数据迁移
        try(DataSet manustrategyDataSet = DB.queryDataSet(this.getClass().getName(), sysRoute, allManustrategySql)) {

            while(manustrategyDataSet.hasNext()) {
                Row row = manustrategyDataSet.next();
                Long manustrategyId = row.getLong("fid");
                String fnumber = row.getString("fnumber");

                // FID and FMASTERID both get the strategy id, the same value the closing update
                // writes into frequiretype.
                Object[] newRequireTypeParam = new Object[9];
                newRequireTypeParam[0] = manustrategyId;
                newRequireTypeParam[1] = manustrategyId;
                newRequireTypeParam[2] = fnumber;
                newRequireTypeParam[3] = row.getString("FDEMANDOFFSET");
                newRequireTypeParam[4] = row.getString("FORDERINVOLVEDMRP");
                newRequireTypeParam[5] = row.getString("FISCURRENTSTOCK");
                newRequireTypeParam[6] = row.getString("FALLOWDROP");
                newRequireTypeParam[7] = row.getString("FALLOWINDEPENDENTREQ");
                newRequireTypeParam[8] = row.getString("FISINWAY");

                // _L
                Map<String, String> map = manustrategyNameMap.get(manustrategyId);
                // The main row is queued only when the strategy has at least one name row; without
                // names neither a main row nor a localized row is produced.
                if (map != null && !map.isEmpty()) {
                    // One new key per locale, taken in map iteration order through count; for
                    // example, strategy 1001 with two locales uses lIds[0] and lIds[1] and yields
                    // two rows [key, 1001, locale, name].
                    long[] lIds = DB.genLongIds("T_BD_REQUIRETYPE_L", map.size());
                    int count = 0;
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        Object[] newRequireTypeLParam = new Object[4];
                        String key = entry.getKey();
                        String value = entry.getValue();
                        newRequireTypeLParam[0] = lIds[count];
                        newRequireTypeLParam[1] = manustrategyId;
                        newRequireTypeLParam[2] = key;
                        newRequireTypeLParam[3] = value;
                        newRequireTypeLParams.add(newRequireTypeLParam);
                        count += 1;
                    }
                    newRequireTypeParams.add(newRequireTypeParam);
                }
            }
        }

        // 批量插入
        // 一个事务完成主表、多语言表、子表 插入

        // 使用独立事务
        try (TXHandle handle = TX.requiresNew()) {
            try {
                if (!newRequireTypeParams.isEmpty()) {
                    DB.executeBatch(sysRoute, insertRequireTypeSql, newRequireTypeParams);
                }
                if (!newRequireTypeLParams.isEmpty()) {
                    DB.executeBatch(sysRoute, insertRequireTypeLSql, newRequireTypeLParams);
                }
                if (!newRequireTypeWayParams.isEmpty()) {
                    DB.executeBatch(sysRoute, insertRequireTypeWaySql, newRequireTypeWayParams);
                }
                if (!newRequireTypeRangeParams.isEmpty()) {
                    DB.executeBatch(sysRoute, insertRequireTypeRangeSql, newRequireTypeRangeParams);
                }
                if (!newRequireTypeInvParams.isEmpty()) {
                    DB.executeBatch(sysRoute, insertRequireTypeInvSql, newRequireTypeInvParams);
                }
                if (!newRequireTypeNoInvParams.isEmpty()) {
                    DB.executeBatch(sysRoute, insertRequireTypeNoInvSql, newRequireTypeNoInvParams);
                }
                // update type
                String updateManustrategySql = "UPDATE T_BD_MANUSTRATEGY "
                    + "SET frequiretype=FID WHERE FREQUIRETYPE=0 ";
                // Runs after every insert so that the pending filter still matched while the rows
                // were read; setting frequiretype to FID (1001 becomes 1001) marks the strategy as
                // migrated.
                DB.execute(sysRoute, updateManustrategySql);
            } catch (Throwable e) {
                // Marking the handle makes its close roll back all inserts and the update;
                // rethrowing makes the upgrade step fail.
                handle.markRollback();
                throw e;
            }
        }

        result.setSuccess(true);
        result.setLog("ManuStrategyGroup hisData update success");
        return result;
    }

    /**
     * Copies the entry rows of one strategy child table whose owner is still pending, each as
     * [FID, FBASEDATAID, FPKID] to match the child insert statements; the table name is
     * concatenated into the SQL.
     */
    private List<Object[]> getRequireTypeParams(String table, Set<Long> ids, DBRoute sysRoute) {
        List<Object[]> newRequireTypeParams = new ArrayList<>(16);
        // With no pending strategies the query is skipped and an empty list is returned.
        if(ids.isEmpty()){
            return newRequireTypeParams;
        }
        String sql = "SELECT ENTRY.FID,ENTRY.FBASEDATAID,ENTRY.FPKID FROM " + table
            + " ENTRY INNER JOIN T_BD_MANUSTRATEGY M ON M.FID = ENTRY.FID WHERE M.FREQUIRETYPE = 0";
        try (DataSet manustrategyDataSet = DB.queryDataSet(this.getClass().getName(), sysRoute, sql)) {
            while(manustrategyDataSet.hasNext()) {
                Row next = manustrategyDataSet.next();
                Long id = next.getLong("FID");
                // Keeps only owners that the first pending query also returned, tying the child
                // rows to that id set.
                if(!ids.contains(id)){
                    continue;
                }
                Object[] newRequireTypeParam = new Object[3];
                newRequireTypeParam[0] = id;
                newRequireTypeParam[1] = next.getLong("FBASEDATAID");
                newRequireTypeParam[2] = next.getLong("FPKID");
                newRequireTypeParams.add(newRequireTypeParam);
            }
        }
        return newRequireTypeParams;
    }
}
