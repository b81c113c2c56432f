/*
 * Creates a manufacturing-strategy group for each row of t_bd_manustrategy that has no group yet.
 * The group reuses the strategy's id as its own id, master id and entry id. The method first loads
 * the group ids already in T_BD_MANUSTRATEGYGROUP and every localized name from
 * t_bd_manustrategy_L. It then walks the strategies, skips those already grouped or without names,
 * and collects parameter rows for three tables. These rows are written by batch inserts in one new
 * transaction, so a rerun only adds groups for strategies that still lack one.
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

// 生成工艺路线组数据
public class ManuStrategyGroupUpgradeServiceImpl implements IUpgradeService {

    /**
     * Runs before the upgrade SQL. The version, iteration, dbKey and file name are not read, and
     * every query and insert goes through the sys route.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        String selSql = "select  fid from T_BD_MANUSTRATEGYGROUP";
        DBRoute sysRoute = new DBRoute("sys");
        // Ids of groups already stored. Because a group takes its strategy's id, a strategy whose
        // id appears here counts as already converted and is skipped below.
        Set<Long> ids = new HashSet<>(16);
        // 查询工艺路线组已经上过的数据
        try (DataSet manustrategyDataSet = DB.queryDataSet(getClass().getName(), sysRoute, selSql);) {
            while (manustrategyDataSet.hasNext()) {
                Row row = manustrategyDataSet.next();
                ids.add(row.getLong("fid"));
            }
        }
        //获取工艺路线组名称
        String allManustrategyLSql = "select fid,fname,flocaleid from t_bd_manustrategy_L";
        // Maps strategy id to locale id to name. computeIfAbsent gathers all locales of one
        // strategy under one inner map, so a strategy with zh_CN and en_US rows yields one entry
        // holding two names.
        Map<Long, Map<String, String>> manustrategyNameMap = new HashMap<>(16);
        try(DataSet manustrategyDataLSet = DB.queryDataSet(getClass().getName(), sysRoute, allManustrategyLSql)) {
            while (manustrategyDataLSet.hasNext()) {
                Row row = manustrategyDataLSet.next();
                Map<String, String> map = manustrategyNameMap.computeIfAbsent(row.getLong("fid"), k -> new HashMap<>(16));
                map.put(row.getString("flocaleid"),row.getString("fname"));
            }
        }

        // Parameter lists for the group, group-name and group-entry inserts. They are filled
        // together for each strategy and written only after the read of t_bd_manustrategy ends.
        List<Object[]> newmanustrategyParams = new ArrayList<>(16);
        List<Object[]> newmanustrategyLParams = new ArrayList<>(16);
        List<Object[]> newmanustrategyEntryParams = new ArrayList<>(16);

        String allManustrategySql = "select fid,fnumber from t_bd_manustrategy";
        // 工艺路线组
        String insertManustrategyGroupSql = "INSERT INTO T_BD_MANUSTRATEGYGROUP (FID,FMASTERID,FNUMBER ,FSTATUS,FCREATETIME,FMODIFIERID,FENABLE,FMODIFYTIME,FCREATORID) VALUES (?,?,?,'C',{ts'2018-08-08  18:08:08'},1,'1',{ts'2018-08-08  18:08:08'},1)";
        // 工艺路线组多语言
        String insertManustrategyGroupLSql = "INSERT INTO T_BD_MANUSTRATEGYGROUP_L (FPKID, FID, FLOCALEID, FNAME) VALUES (?, ?, ?, ?)";
        // 分录表
        String insertManustrategyGroupEntrySql = "INSERT INTO T_BD_STRATEGYGROUPENTRY (FENTRYID, FID, FMANUSTRATEGY, FPRIORITY) VALUES (?, ?, ?, 0)";
        // 查询工艺工艺路线
        try (DataSet manustrategyDataSet = DB.queryDataSet(getClass().getName(), sysRoute, allManustrategySql);) {
            while (manustrategyDataSet.hasNext()) {
                Row row = manustrategyDataSet.next();
                Long manustrategyId = row.getLong("fid");
                if (ids.contains(manustrategyId)) {
                    continue;
                }
                String fnumber = row.getString("fnumber");
                // 工艺路线组
                Object[] newmanustrategyParam = new Object[3];
                // 分录表
                Object[] newmanustrategyEntryParam = new Object[3];

                newmanustrategyParam[0] = manustrategyId;
                newmanustrategyParam[1] = manustrategyId;
                newmanustrategyParam[2] = fnumber;

                Map<String, String> map = manustrategyNameMap.get(manustrategyId);
                // A strategy with no name row gets no group, no name rows and no entry, because
                // its group and entry arrays are only added to the lists further down.
                if (map == null || map.isEmpty()) {
                    continue;
                }
                // Generates one key per locale and takes them by position through count. For
                // example, two locales use lIds[0] and lIds[1].
                long[] lIds = DB.genLongIds("T_BD_MANUSTRATEGYGROUP_L", map.size());
                int count = 0;
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    Object[] newmanustrategyLParam = new Object[4];
                    // 组装工艺路线组多语言
                    String key = entry.getKey();
                    String value = entry.getValue();
                    newmanustrategyLParam[0] = lIds[count];
                    newmanustrategyLParam[1] = manustrategyId;
                    newmanustrategyLParam[2] = key;
                    newmanustrategyLParam[3] = value;
                    newmanustrategyLParams.add(newmanustrategyLParam);
                    count++;
                }
                // 组装工艺路线组分录表
                newmanustrategyEntryParam[0] = manustrategyId;
                newmanustrategyEntryParam[1] = manustrategyId;
                newmanustrategyEntryParam[2] = manustrategyId;
                // 工艺路线组参数
                newmanustrategyParams.add(newmanustrategyParam);
                // 分录表
                newmanustrategyEntryParams.add(newmanustrategyEntryParam);
            }

        }
        // Group rows go in first, then names, then entries. An empty list is skipped, so no batch
        // runs without rows.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                if (!newmanustrategyParams.isEmpty()) {
                    DB.executeBatch(sysRoute, insertManustrategyGroupSql, newmanustrategyParams);
                }
                if (!newmanustrategyLParams.isEmpty()) {
                    DB.executeBatch(sysRoute, insertManustrategyGroupLSql, newmanustrategyLParams);
                }
                if (!newmanustrategyEntryParams.isEmpty()) {
                    DB.executeBatch(sysRoute, insertManustrategyGroupEntrySql, newmanustrategyEntryParams);
                }
            } catch (Throwable e) {
                // A failure in any of the batches marks the new transaction for rollback before
                // rethrowing, so none of the three tables is left partly filled.
                handle.markRollback();
                throw e;
            }
        }
        // Success is reported whenever no exception escaped, including when nothing needed
        // inserting.
        result.setSuccess(true);
        result.setLog("ManuStrategyGroup hisData update success");
        return result;
    }

}
