/*
 * Maps each bill type used by a batch of bills to the business types configured in that bill
 * type's parameter. getBiztype first collects the distinct bill type ids from the bills. It then
 * scans every row of the bill type parameter table through BizTypeHelper, parses each row's fdata
 * JSON and keeps only rows of the collected bill types. For each kept row it builds an id list
 * from the head business type and the entry business types, with default entries moved to the
 * front.
 */
package kd.bd.sbd.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 业务类型配置：单据类型参数中配置的业务类型
 */
public class BizTypeConfigHelper {

    /**
     * 按单据的单据类型（billtype）取其参数中的业务类型：表头业务类型与分录业务类型，默认的在前
     *
     * @param bills 单据数据
     * @return {单据类型id: [业务类型id]}
     */
    public Object getBiztype(DynamicObjectCollection bills) {
        Set<Long> billTypeIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            long billTypeId = bill.getLong("billtype_id");
            // Uses billtype_id and falls back to the billtype property when billtype_id reads 0.
            billTypeIds.add(billTypeId != 0L ? billTypeId : bill.getLong("billtype"));
        }
        Map<Long, List<Long>> bizTypes = new LinkedHashMap<>(16);
        // try-with-resources closes the data set even when JSON parsing throws.
        try (DataSet ds = BizTypeHelper.queryAllBillTypeParameter()) {
            for (Row row : ds) {
                Long billTypeId = row.getLong("fbilltypeid");
                JSONObject data = JSON.parseObject(row.getString("fdata"));
                // Skips rows of bill types not found in the bills, and rows whose fdata parses to
                // null.
                if (!billTypeIds.contains(billTypeId) || data == null) {
                    continue;
                }
                List<Long> ids = new ArrayList<>(8);
                Long headBizType = data.getLong("biztype_id");
                if (headBizType != null && headBizType != 0L) {
                    ids.add(headBizType);
                }
                JSONArray entries = data.getJSONArray("entryentity");
                for (int i = 0; entries != null && i < entries.size(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    Long bizType = entry.getLong("biztypenumber_id");
                    // Skips an entry with no business type, or one already listed (such as the
                    // head type), so each id appears once.
                    if (bizType == null || ids.contains(bizType)) {
                        continue;
                    }
                    // Each default is inserted at index 0, so the last default ends up first.
                    // Example: head 5 and entries 7 (default), 8, 9 (default) give [9, 7, 5, 8].
                    if (entry.getBooleanValue("isdefault")) {
                        ids.add(0, bizType);
                    } else {
                        ids.add(bizType);
                    }
                }
                // A bill type with no configured business types still maps to an empty list. If
                // two rows share a bill type id, the later row's list replaces the earlier one.
                bizTypes.put(billTypeId, ids);
            }
        }
        return bizTypes;
    }
}
