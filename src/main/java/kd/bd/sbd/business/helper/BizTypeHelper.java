/*
 * Reads bill type parameter rows through the sys route and finds the bill types whose parameter
 * JSON refers to a given business type, either as the head business type or in any entry row.
 */
package kd.bd.sbd.business.helper;

import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 业务类型工具类：单据类型参数中对业务类型的引用
 */
public class BizTypeHelper {

    /**
     * 查询所有单据类型参数
     */
    public static DataSet queryAllBillTypeParameter() {
        // Returns an open data set over the whole table, so the caller must close it; both callers
        // in this code do so with try-with-resources.
        return DB.queryDataSet(BizTypeHelper.class.getName(), DBRoute.of("sys"),
                "select fformid,fbilltypeid,fdata from t_bas_billtypeparameter");
    }

    /**
     * 参数中表头业务类型或分录业务类型引用了该业务类型的单据类型
     */
    public static Set<Long> findBillTypeIdByBizTypeId(Long bizTypeId, DataSet billTypeParameters) {
        Set<Long> billTypeIds = new HashSet<>(16);
        // The data set passed in is closed here, so the caller cannot iterate it again afterwards.
        try (DataSet ds = billTypeParameters) {
            for (Row row : ds) {
                JSONObject data = JSON.parseObject(row.getString("fdata"));
                if (data == null) {
                    continue;
                }
                // bizTypeId must not be null. A missing biztype_id yields null, and equals then
                // returns false.
                boolean used = bizTypeId.equals(data.getLong("biztype_id"));
                JSONArray entries = data.getJSONArray("entryentity");
                // The loop stops at the first entry that matches.
                for (int i = 0; entries != null && i < entries.size() && !used; i++) {
                    used = bizTypeId.equals(entries.getJSONObject(i).getLong("biztypenumber_id"));
                }
                if (used) {
                    billTypeIds.add(row.getLong("fbilltypeid"));
                }
            }
        }
        return billTypeIds;
    }
}
