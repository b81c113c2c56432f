/*
 * When a serial dimension configuration is saved, checks whether its new uniqueness scope
 * conflicts with existing master data. An entity whose id is 0 or has no stored configuration is
 * skipped. Otherwise the total number of master rows is counted. Up to COUNT rows, a grouped query
 * reports every value occurring more than once under the new scope. Above COUNT, the stored scope
 * is compared with the new one, and only an unchanged or widened scope passes.
 */
package kd.bd.sbd.validator;

import java.util.Set;

import kd.bd.sbd.business.helper.SnMainfileNewHelp;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class SnParameteSaveValidator extends AbstractValidator {

    /**
     * Row-count threshold that chooses between the duplicate scan and the scope-change rule.
     */
    private static int COUNT = 10000;

    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("SnParameteSaveValidator", "isSnRangeCanChange")) {
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                this.isSnRangeCanChange(dataEntity);
            }
        }
    }

    /**
     * @Description 主档数据量不超过COUNT时，按新的唯一性范围检查已有数据是否重复；超过时唯一性校验范围不能改小或更改
     * @Param [dataEntity] 数据量较少时只要存在重复就报错，不校验唯一性范围是否被修改
     * @Return void
     */
    private void isSnRangeCanChange(ExtendedDataEntity dataEntity) {
        StringBuilder countSql = new StringBuilder();
        StringBuilder snSql = new StringBuilder();
        // The returned fragment is appended right after the grouping column in both duplicate
        // queries.
        String tempDataSet = SnMainfileNewHelp.takeUniqueRange(dataEntity);
        String mainSnNumber = dataEntity.getDataEntity().getString("number");
        long snDimItemId = dataEntity.getDataEntity().getLong("id");
        // An entity with id 0, or whose id has no stored configuration, gets no check.
        if (snDimItemId == 0) {
            return;
        }
        boolean exists = QueryServiceHelper.exists("bd_sndimension", snDimItemId);
        if (!exists) {
            return;
        }
        DynamicObject sndimsion = BusinessDataServiceHelper.loadSingle(snDimItemId, "bd_sndimension");
        // The old scope comes from the stored configuration and the new one from the entity being
        // saved; both go through getSnUnqctrl, so they compare as code sets.
        Set<String> oldsnRange = SnMainfileNewHelp.getSnUnqctrl(sndimsion.getString("sncheckrange"));
        Set<String> nowsnRange = SnMainfileNewHelp.getSnUnqctrl(dataEntity.getDataEntity().getString("sncheckrange"));
        // Counts every master row, not only those of this dimension; the loop keeps the value it
        // reads and stays 0 if no row comes back.
        countSql.append("select count(*) totalSn from t_bd_snmainfile");
        DataSet countDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), countSql.toString());
        long totalSn = 0;
        while (countDataSet.hasNext()) {
            Row next = countDataSet.next();
            totalSn = next.getLong("totalSn");
        }
        countDataSet.close();
        if (totalSn <= COUNT) {
            boolean flag;
            // The SNUMBER configuration groups master rows by serial number; any other
            // configuration groups this item's dimension entry values joined to their master rows.
            if (mainSnNumber.equals("SNUMBER")) {
                snSql.append("select t.fnumber,count(1) from t_bd_snmainfile t group by t.fnumber")
                        .append(tempDataSet).append(" having count(1)>1");
                flag = true;
            } else {
                snSql.append(
                        "select te.fsndimnumber,count(1) from t_bd_sndimensionentry te join t_bd_snmainfile t on t.fid = te.fid")
                        .append(" where te.fsndimitem = ").append(snDimItemId).append(" group by")
                        .append(" te.fsndimnumber").append(tempDataSet).append(" having count(1)>1");
                flag = false;
            }
            DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), snSql.toString());
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                String number;
                if (flag) {
                    number = next.getString("fnumber");
                } else {
                    number = next.getString("fsndimnumber");
                }
                // Each duplicated value adds its own message; in this branch the new scope is
                // never compared with the old one.
                this.addErrorMessage(dataEntity, String
                        .format(ResManager.loadKDString("序列号“%1$s”已重复，不可修改。",
                                "SnParameteSaveValidator_0", "bd-sbd-opplugin"), number));
            }
            dataSet.close();
        } else {
            // For example, old {"1","2"} to new {"1"} is a subset and is rejected. Old {"1"} to
            // new {"2"} does not keep the old members and is rejected. Old {"1"} to new {"1","2"} passes. An
            // empty new range is a subset of any old one, so it is rejected.
            if (oldsnRange.equals(nowsnRange)) {
                return;
            }
            if (oldsnRange.containsAll(nowsnRange)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("已存在主档数据，唯一性校验范围不能改小，请删除数据后再修改。",
                                "SnParameteSaveValidator_1", "bd-sbd-opplugin"));
            } else if (!nowsnRange.containsAll(oldsnRange)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("已存在主档数据，唯一性校验范围不能更改，请删除数据后再修改。",
                                "SnParameteSaveValidator_2", "bd-sbd-opplugin"));
            }
        }
    }

}
