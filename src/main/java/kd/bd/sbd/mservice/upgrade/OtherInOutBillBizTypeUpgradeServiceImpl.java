/*
 * Adds a preset adjustment business-type entry to the saved parameters of two bill types, one
 * inbound and one outbound, unless that entry is already there. The method maps each bill type id
 * to its adjustment biz type id and reads those bill types' rows from t_bas_billtypeparameter. It
 * parses each row's fdata JSON and scans its entryentity list for the mapped biztypenumber_id.
 * When that id is missing, the matching constant JSON entry is appended and the whole parameter
 * document is saved back through ParameterWriter. Rows already updated are left alone, so repeated
 * runs make no further changes.
 */
package kd.bd.sbd.mservice.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterWriter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 其他出入库单的别名单据业务类型
 */
public class OtherInOutBillBizTypeUpgradeServiceImpl implements IUpgradeService {

    /**
     * Bill type id to adjustment biz type id. The map is static and refilled on each call, and its
     * keys also drive the IN filter of the query.
     */
    private static Map<Long, Long> upDefaultBizTypes = new HashMap<>(5);
    //其他入库
    public static final String otherInBillType = "{\"_Type_\":\"entryentity\",\"biztypenumber\":{\"number\":\"TZ-YS-3542\",\"masterid\":2068378121018551296,\"_Type_\":\"bd_biztype\",\"multilanguagetext\":[{\"_Type_\":\"locale\",\"pkid\":\"4H1DK+HHFP0X\",\"name\":\"调账入库\",\"description\":\"调整历史库存单据未同步存货核算的其他入库业务\",\"localeid\":\"zh_CN\"}],\"ispreset\":true,\"name\":{\"GLang\":\"调账入库\",\"zh_CN\":\"调账入库\"},\"id\":2068378121018551296},\"ispreset\":true,\"biztypenumber_id\":2068378121018551296,\"id\":0,\"isdefault\":false,\"seq\":5}";
    //其他出库
    public static final String otherOutBillType = "{\"_Type_\":\"entryentity\",\"biztypenumber\":{\"number\":\"TZ-YS-3552\",\"masterid\":2068376310228462592,\"_Type_\":\"bd_biztype\",\"multilanguagetext\":[{\"_Type_\":\"locale\",\"pkid\":\"4H1D7SX1QBYH\",\"name\":\"调账出库\",\"description\":\"调整历史库存单据未同步存货核算的其他出库业务\",\"localeid\":\"zh_CN\"}],\"ispreset\":true,\"name\":{\"GLang\":\"调账出库\",\"zh_CN\":\"调账出库\"},\"id\":2068376310228462592},\"ispreset\":true,\"biztypenumber_id\":2068376310228462592,\"id\":0,\"isdefault\":false,\"seq\":6}";

    private static Log logger = LogFactory.getLog(OtherInOutBillBizTypeUpgradeServiceImpl.class);

    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        //清除参数缓存
        ParameterWriter.removeBatchParameterCache(null, "bos");
        //其他入库单、其他出库单的单据类型对应的调账业务类型
        upDefaultBizTypes.put(366342412236234752L, 2068378121018551296L);
        upDefaultBizTypes.put(366344074757678080L, 2068376310228462592L);


        UpgradeResult result = new UpgradeResult();
        DBRoute sysRoute = new DBRoute("sys");
        // 查询其他入库单、其他出库单单据类型的参数
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Only rows whose fbilltypeid is one of the two map keys are read.
        sqlBuilder
                .append("select fformid,fbilltypeid,fdata from t_bas_billtypeparameter  where ")
                .appendIn("fbilltypeid", new ArrayList<>(upDefaultBizTypes.keySet()));
        logger.info("开始查询库存单据类型参数。");
        DataSet billTypeDataSet = DB.queryDataSet(this.getClass().getName(), sysRoute, sqlBuilder);
        logger.info("查询库存单据类型参数结束。");
        while (billTypeDataSet.hasNext()) {
            Row next = billTypeDataSet.next();
            String formId = next.getString("fformid");
            Long billTypeId = next.getLong("fbilltypeid");
            String fdata = next.getString("fdata");
            // fdata is cast to a map whose entryentity value is a list of entry maps. Each entry's
            // biztypenumber_id is compared with the id mapped for this row's bill type.
            Map<String, Object> bizTypeMap = (Map<String, Object>) JSON.parse(fdata);
            List<Map<Object, Object>> entryList = (List<java.util.Map<Object, Object>>) bizTypeMap.get("entryentity");
            boolean hadUpdate = false;
            //校验是否更新过为调账业务类型
            for (Map<Object, Object> entryEntity : entryList) {
                Object id = entryEntity.get("biztypenumber_id");
                // One match is enough. For bill type 366342412236234752, an entry with
                // biztypenumber_id 2068378121018551296 ends the scan, and nothing is saved for
                // that row.
                boolean hadRelate = upDefaultBizTypes.get(billTypeId).equals(id);
                if (hadRelate) {
                    hadUpdate = true;
                    break;
                }
            }
            //未更新则追加调账业务类型记录
            if (!hadUpdate) {
                // The saved list holds the existing entries followed by the appended preset, which
                // has seq 5 for the inbound entry and 6 for the outbound one, with isdefault
                // false.
                List<Map<Object, Object>> preEntryList = new ArrayList<>(16);
                if (billTypeId.equals(366342412236234752L)) {
                    Map<Object, Object> otherInBillTypeMap = JSON.parseObject(otherInBillType, Map.class);
                    entryList.add(otherInBillTypeMap);
                } else if (billTypeId.equals(366344074757678080L)) {
                    Map<Object, Object> otherOutBillTypeMap = JSON.parseObject(otherOutBillType, Map.class);
                    entryList.add(otherOutBillTypeMap);
                }

                preEntryList.addAll(entryList);
                bizTypeMap.put("entryentity", preEntryList);
                JSONObject jsonObject = new JSONObject(bizTypeMap);
                // The whole parameter document, not only the new entry, is written back as a JSON
                // string for this form and bill type.
                ParameterWriter.saveBillTypeParameter(formId, billTypeId, jsonObject.toJSONString());
            }

        }
        // The data set is closed only after every row has been processed and, where needed, saved.
        billTypeDataSet.close();
        result.setSuccess(true);
        result.setLog("data update successfully.");
        return result;
    }
}
