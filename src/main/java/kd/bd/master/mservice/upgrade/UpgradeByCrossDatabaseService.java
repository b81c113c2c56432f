/*
 * Copies one table at a time from a source database route to a target route: it reads the
 * configured column list from the source and inserts each row into the same table and columns on
 * the target. Subclasses set the table name, both route keys and the comma-separated columns
 * through the setters, then call moveAllTableData or moveDiffTableData from excute. The four
 * fields are shared and reused, so they must be set again before each move. Full mode copies only
 * into an empty target table, while diff mode checks every row against the target by key before
 * inserting it.
 */
package kd.bd.master.mservice.upgrade;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 跨库升级服务，逐行查询源库并插入目标库，适用于数据量小的表
 */
public abstract class UpgradeByCrossDatabaseService {

    private static final Log logger = LogFactory.getLog(UpgradeByCrossDatabaseService.class);
    private String tableStr = null;
    private String srcDBRoutKey = null;
    private String tarDBRoutKey = null;
    private String colunmFileds = null;

    /**
     * If any argument is empty, the values are logged and the method returns without copying or
     * throwing.
     */
    private void updateTarDatabase(String tableStr, String srcDBRoutKey, String tarDBRoutKey, String colunmFileds, boolean isBydiff)throws Exception {
        if (!StringUtils.isEmpty(tableStr) && !StringUtils.isEmpty(srcDBRoutKey)
                && !StringUtils.isEmpty(tarDBRoutKey) && !StringUtils.isEmpty(colunmFileds)) {
            StringBuilder selectStrBf = new StringBuilder("select ").append(colunmFileds).append(" from ").append(tableStr);

            if (isBydiff) {
                // 字段中含FPKID时按FPKID比较，否则按FID比较
                String qFilterId = "FID";
                // contains is a substring test on the whole list, so "FPKID,FID,FNAME" selects
                // FPKID as the key. The key column must be in the list because its value is read
                // from the source row.
                if (colunmFileds.contains("FPKID")) {
                    qFilterId = "FPKID";
                }
                // Copied into an effectively final variable so the anonymous handler can use it.
                String finalQFilterId = qFilterId;
                DB.query(DBRoute.of(srcDBRoutKey), selectStrBf.toString(), new ResultSetHandler<String>() {
                    @Override
                    public String handle(ResultSet resultSet) throws Exception {
                        while (resultSet.next()) {
                            insertDataByDiff(tarDBRoutKey, tableStr, colunmFileds, resultSet, finalQFilterId);
                        }
                        return null;
                    }
                });
            }
            else {
                // 全量，所以要判断一下是否需要
                if (!isNeedMove(tarDBRoutKey, tableStr,null)) {
                    // A single existing row in the target table skips the whole table.
                    logger.info("目表库已存在该数据无需迁移:" + tableStr + srcDBRoutKey + tarDBRoutKey + colunmFileds);
                    return;
                }
                // Rows are streamed from the source and inserted one statement each while the
                // source result set is still open.
                DB.query(DBRoute.of(srcDBRoutKey), selectStrBf.toString(), new ResultSetHandler<String>() {
                    @Override
                    public String handle(ResultSet resultSet) throws Exception {
                        while (resultSet.next()) {
                            insertData(tarDBRoutKey, tableStr, colunmFileds, resultSet);
                        }
                        return null;
                    }
                });
            }
        } else {
            logger.info("跨库迁移参数错误:" + tableStr + srcDBRoutKey + tarDBRoutKey + colunmFileds);
            return;
        }
    }

    /**
     * 根据结果集插入数据
     */
    private void insertData(String tarDBRoutKey, String tableStr, String colunmFileds, ResultSet resultSet) throws SQLException {
        // The column list goes into the SQL verbatim and is also used, trimmed, to read each
        // value, so the names must match the source result set. Example:
        // "FPKID,FID,FNAME,FLOCALEID" gives insert into T (FPKID,FID,FNAME,FLOCALEID) VALUES
        // (?,?,?,?).
        String[] filed = colunmFileds.split(",");
        Object[] params = new Object[filed.length];
        StringBuilder insertStr = new StringBuilder("insert into ").append(tableStr).append(" (").append(colunmFileds).append(")  VALUES (");
        for (int i = 0; i < filed.length; i++) {
            if (i > 0) {
                insertStr.append(",");
            }
            insertStr.append("?");
            // 将该参数值取出
            params[i] = resultSet.getObject(filed[i].trim());
        }

        insertStr.append(")");
        DB.execute(DBRoute.of(tarDBRoutKey), insertStr.toString(), params);
    }

    /**
     * 根据结果集插入数据，只插入比较表中没有的数据
     *
     * @param qFilterColunm 查询的过滤字段
     */
    private void insertDataByDiff(String tarDBRoutKey, String tableStr, String colunmFileds, ResultSet resultSet, String qFilterColunm) throws SQLException {
        // 通过过滤字段查询是否有该数据
        StringBuilder selectStrBf = new StringBuilder("select ").append(colunmFileds).append(" from ").append(tableStr).append(" where ").append(qFilterColunm).append("=?");
        // Runs one lookup on the target per source row, which is why diff mode suits small tables;
        // the DataSet is closed in finally even if isEmpty fails.
        DataSet dataSet = DB.queryDataSet("", DBRoute.of(tarDBRoutKey), selectStrBf.toString(), new Object[]{resultSet.getObject(qFilterColunm)});
        boolean isEmpty;
        try {
            isEmpty = dataSet.isEmpty();
        } finally {
            dataSet.close();
        }
        if (isEmpty) {
            insertData(tarDBRoutKey, tableStr, colunmFileds, resultSet);
        }
    }

    /**
     * 搬移数据
     */
    public abstract void excute();

    /**
     * 全量表
     */
    protected void moveAllTableData() throws Exception {
        updateTarDatabase(tableStr, srcDBRoutKey, tarDBRoutKey, colunmFileds, false);
    }

    /**
     * 只保存差异化部分的表搬移，表数据量不能太大
     */
    protected void moveDiffTableData() throws Exception {
        updateTarDatabase(tableStr, srcDBRoutKey, tarDBRoutKey, colunmFileds, true);
    }

    /**
     * 是否需要搬移：目标表为空时需要
     */
    private boolean isNeedMove(String tarDBRoutKey, String tableStr, String filterStr) {
        // filterStr is appended verbatim, so a caller must supply its own leading where clause;
        // the only call passes null.
        StringBuilder selectStrBf = new StringBuilder("select 1 from ").append(tableStr);

        if (filterStr != null) {
            selectStrBf.append(filterStr);
        }

        DataSet dataSet = DB.queryDataSet("upgradeData", DBRoute.of(tarDBRoutKey), selectStrBf.toString());
        try {
            return dataSet.isEmpty();
        } finally {
            dataSet.close();
        }
    }

    public String getTableStr() {
        return tableStr;
    }

    public void setTableStr(String tableStr) {
        this.tableStr = tableStr;
    }

    public String getSrcDBRoutKey() {
        return srcDBRoutKey;
    }

    public void setSrcDBRoutKey(String srcDBRoutKey) {
        this.srcDBRoutKey = srcDBRoutKey;
    }

    public String getTarDBRoutKey() {
        return tarDBRoutKey;
    }

    public void setTarDBRoutKey(String tarDBRoutKey) {
        this.tarDBRoutKey = tarDBRoutKey;
    }

    public String getColunmFileds() {
        return colunmFileds;
    }

    public void setColunmFileds(String colunmFileds) {
        this.colunmFileds = colunmFileds;
    }
}
