/*
 * Fills the internalaccsource key of the basedata system parameters (view type 15) for each
 * organisation that has CAS or FR parameters, before the upgrade SQL runs. It reads the parameter
 * JSON of three applications into org-keyed maps and derives one source value per org from the CAS
 * and FR data. It then either appends that value to the org's existing basedata JSON or builds a
 * new row from a template row created for one org that lacks basedata parameters. Inserts and
 * updates are collected first and written in two batches on the sys route, after which the
 * parameter caches are cleared.
 */
package kd.bd.master.mservice.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamOperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterCache;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 转内部账户数据源参数升级服务类
 */
public class InternalAccountSourceParamUpService implements IUpgradeService {

    private final static Log logger = LogFactory.getLog(InternalAccountSourceParamUpService.class);
    /**
     * JSON key written into each org's basedata parameter data; the values "1", "2" and "3" are
     * the ones treated as already set.
     */
    private final static String PARAM_KEY = "internalaccsource";
    private final static String CLOUD_ID = "0QLCSO6KKZC9";
    /**
     * APP_ID is the basedata application whose parameters are upgraded; CAS_APP_ID and FR_APP_ID
     * are only read as inputs.
     */
    private final static String APP_ID = "0efa1992000000ac";
    private final static String ENTITY_NAME = "bd_basedata_parameter";
    private final static String CAS_APP_ID = "d2bb1733000000ac";
    private final static String FR_APP_ID = "0XINV40+SS9N";
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String version, String fileName, String dbRouteKey,
                                                    String script) {
        UpgradeResult result = new UpgradeResult();
        try {
            result.setLog("InternalAccountSourceParamUpService upgrade - start");
            // The batch insert and update at the end run on this route.
            DBRoute dbRoute = new DBRoute("sys");
            String paramId = null;
            // Takes the fid of the first enabled console row of the basedata app; this id ties
            // every inserted or updated row to the parameter entity. The try-with-resources closes
            // the DataSet returned by getSystemConsole.
            try (DataSet paramConsole = getSystemConsole(APP_ID)) {
                for (Row row : paramConsole) {
                    paramId = row.getString("fid");
                    if (paramId != null) {
                        break;
                    }
                }
            }
            // 当前版本没有发布参数实体
            if(StringUtils.isEmpty(paramId)) {
                result.setSuccess(false);
                result.setLog("InternalAccountSourceParamUpService upgrade error, not publish param entity!");
                return result;
            }
            // An existing basedata value outside this list, or an empty one, is overwritten; a
            // value inside it is kept.
            List<String> internalAccountSourceList = Arrays.asList("1", "2", "3");

            // BD、CAS、FR 系统参数的数据map
            Map<Long, String> bdSystemParamMap = getSystemParams(APP_ID);
            Map<Long, String> casSystemParamMap = getSystemParams(CAS_APP_ID);
            Map<Long, String> frSystemParamMap = getSystemParams(FR_APP_ID);
            DynamicObject initSysData = null;
            // Finds any org that has CAS parameters but no basedata ones, falling back to FR orgs.
            // 0 means none found, which works as a sentinel because getSystemParams drops org id
            // 0. If every CAS and FR org already has basedata data, no template exists and all
            // new-row cases are skipped.
            long bdNotExistOrgId = casSystemParamMap.keySet().stream().filter(orgId -> !bdSystemParamMap.containsKey(orgId)).findAny().orElseGet(() -> 0L);
            if(bdNotExistOrgId == 0) {
                bdNotExistOrgId = frSystemParamMap.keySet().stream().filter(orgId -> !bdSystemParamMap.containsKey(orgId)).findAny().orElseGet(() -> 0L);
            }
            // 为一个BD中不存在的组织保存参数，其数据作为新增组织参数的初始化数据
            if(bdNotExistOrgId != 0L) {
                // Saves an empty parameter map for that org under view type 15. If the save
                // succeeds, the stored row is reloaded, and its fdata, facctbookid and
                // facctingbookid become the template for every other new org.
                AppParam appParam = new AppParam(APP_ID, "15", bdNotExistOrgId, 0L);
                ParamOperationResult res = SystemParamServiceHelper.saveAppParameter(appParam, new HashMap<>(8));
                if (res.isSuccess()) {
                    QFilter qFilter = new QFilter("forgid", "=", bdNotExistOrgId);
                    qFilter.and(new QFilter("fparamid", "=", paramId));
                    qFilter.and(new QFilter("fviewtypeid", "=", "15"));
                    initSysData = BusinessDataServiceHelper.loadSingle("bos_svc_sysparameter", qFilter.toArray());
                }
            }
            List<Object[]> batchAddParam = new ArrayList<>(10);
            List<Object[]> batchUpdateParam = new ArrayList<>(10);
            // One derived value per org in the union of CAS and FR orgs; see
            // getOrgInternalAccSourceValue.
            Map<Long, String> orgIdAndInternalAccSourceMap = getOrgInternalAccSourceValue(casSystemParamMap, frSystemParamMap);
            if(orgIdAndInternalAccSourceMap.size() > 0) {
                for(Map.Entry<Long,String> entry :orgIdAndInternalAccSourceMap.entrySet()) {
                    long orgId = entry.getKey();
                    String internalAccSource = entry.getValue();
                    String bdData = bdSystemParamMap.get(orgId);
                    boolean isNew = StringUtils.isEmpty(bdData);
                    // 升级规则：如果BD参数中存在数据，则原有关系不变，只追加“转内部账户数据源”字段；
                    // 如果BD参数中不存在数据，则由CAS、FR两个参数确定
                    JSONObject dataJsonObj;
                    if(isNew) {
                        // 没有初始化数据时无法新增
                        if(initSysData == null) {
                            continue;
                        }
                        // 初始化数据在上面保存参数后已查询
                        String paramData = initSysData.getString("fdata");
                        dataJsonObj = StringUtils.isNotEmpty(paramData) ? JSON.parseObject(paramData) : null;
                        // The template org already got its row from the save above, so it is
                        // updated in place; inserting it would add a second row for the same
                        // param, org and view type.
                        if(dataJsonObj != null && initSysData.getLong("forgid") == orgId) {
                            dataJsonObj.put(PARAM_KEY, internalAccSource);
                            batchUpdateParam.add(new Object[]{JSON.toJSONString(dataJsonObj, SerializerFeature.WriteMapNullValue), paramId, orgId, "15"});
                            continue;
                        }
                    } else {
                        dataJsonObj = JSON.parseObject(bdData);
                    }
                    // Reached for a new org whose template fdata is empty, or an existing org
                    // whose JSON parses to null; such orgs are left unchanged.
                    if(dataJsonObj == null) {
                        continue;
                    }
                    // 本次更新：如果参数已设置值，则原有关系不变，否则重新赋值
                    String paramVal = dataJsonObj.getString(PARAM_KEY);
                    // Existing orgs keep a value already in 1..3, while new orgs always take the
                    // derived value. Example: basedata JSON {"internalaccsource":"2"} with derived
                    // "1" is skipped, while {"internalaccsource":""} becomes "1".
                    if(!isNew && StringUtils.isNotEmpty(paramVal) && internalAccountSourceList.contains(paramVal)) {
                        continue;
                    }
                    dataJsonObj.put(PARAM_KEY, internalAccSource);
                    // WriteMapNullValue keeps keys with null values in the stored JSON instead of
                    // dropping them.
                    String newParamJsonStr = JSON.toJSONString(dataJsonObj, SerializerFeature.WriteMapNullValue);
                    if(isNew) {
                        // New rows get a fresh Uuid16 id and copy the template's book ids; the
                        // array order matches the INSERT column list below.
                        batchAddParam.add(new Object[]{Uuid16.create().toString(),
                                paramId, orgId, "15", initSysData.get("facctbookid"), initSysData.get("facctingbookid"), newParamJsonStr});
                    } else {
                        batchUpdateParam.add(new Object[]{newParamJsonStr, paramId, orgId, "15"});
                    }
                }
            }
            // The two counts logged are the numbers of rows to insert and rows to update.
            logger.info(ResManager.loadKDString("系统参数历史数据升级记录数：出纳：%1$s，财务报账：%2$s。", "InternalAccountSourceParamUpService_0", "bd-master-mservice", new Object[]{batchAddParam.size(), batchUpdateParam.size()}));
            if(batchAddParam.size() > 0) {
                String addSql = "INSERT INTO T_BAS_SYSPARAMETER (FID, FPARAMID, FORGID, FVIEWTYPEID, FACCTBOOKID, FACCTINGBOOKID, FDATA) VALUES (?, ?, ?, ?, ?, ?, ?)";
                DB.executeBatch(dbRoute, addSql, batchAddParam);
            }
            if(batchUpdateParam.size() > 0) {
                String updateSql = "UPDATE T_BAS_SYSPARAMETER SET FDATA = ? WHERE FPARAMID = ? AND FORGID = ? AND FVIEWTYPEID = ?";
                DB.executeBatch(dbRoute, updateSql, batchUpdateParam);
            }
            // 移除缓存
            ParameterCache.removeParameter(CLOUD_ID, APP_ID);
            // Both the single and the batch parameter caches of the basedata app are cleared, so
            // the rows written directly by SQL are not hidden by cached values.
            ParameterCache.removeBatchParameter(CLOUD_ID, APP_ID);
            result.setLog("InternalAccountSourceParamUpService upgrade - end");
        } catch (Exception e) {
            // Errors are caught and logged, not rethrown; the result carries the message and
            // success=false.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.info("InternalAccountSourceParamUpService upgrade error!", e);
        }
        return result;
    }

    /**
     * Returns org id mapped to raw fdata JSON for all enabled consoles of the given app, across
     * every view type. Rows with empty data or an org id of null or 0 are dropped. If an org has
     * several rows, the last one read wins through HashMap.put.
     */
    private Map<Long, String> getSystemParams(String appId) {
        long start = System.currentTimeMillis();
        DBRoute dbRoute = new DBRoute("sys");
        String selectSql = "select forgid, fdata from t_bas_sysparameter a inner join t_bas_sysparaconsole b on a.fparamid = b.fid where b.fappid = ? and b.fenabled = ?";
        Object[] params = new Object[]{appId, "1"};
        Map<Long, String> dataMap = new HashMap<>(16);
        try(DataSet queryDataSet = DB.queryDataSet("InternalAccountSourceParamUpService_QuerySysParameter", dbRoute, selectSql, params)){
            for (Row row : queryDataSet) {
                String data = row.getString("fdata");
                Long orgId = row.getLong("forgid");
                if(StringUtils.isNotEmpty(data) && orgId != null && orgId != 0L) {
                    dataMap.put(orgId, data);
                }
            }
        }
        long end = System.currentTimeMillis();
        logger.info("---记录本次获取全部参数的时间，组织数量：{},时间：{}", dataMap.size(), end - start);
        return dataMap;
    }

    /**
     * Returns an open DataSet of enabled console ids for the app; the caller must close it.
     */
    private DataSet getSystemConsole(String appId) {
        DBRoute dbRoute = new DBRoute("sys");
        String selectSql = "select fid from t_bas_sysparaconsole where fappid = ? and fenabled = ?";
        Object[] params = new Object[]{appId, "1"};
        return DB.queryDataSet("InternalAccountSourceParamUpService_GetSystemConsole", dbRoute, selectSql, params);
    }

    /**
     * Derives the source value for each org found in either map, defaulting to "2". CAS cs126 "3"
     * gives "3". CAS cs126 "1" gives "1" unless the FR data has a bankaccountsource other than
     * "bankaccount". Without CAS data, "1" results only when the FR bankaccountsource equals
     * "bankaccount". Example: CAS {"cs126":"1"} with FR {"bankaccountsource":"x"} stays "2", while
     * the same CAS with no FR data gives "1".
     */
    private Map<Long, String> getOrgInternalAccSourceValue(Map<Long, String> casSystemParamMap, Map<Long, String> frSystemParamMap) {
        Map<Long, String> orgIdAndInternalAccSourceMap = new HashMap<>(64);
        Set<Long> allOrgIdSet = Stream.concat(casSystemParamMap.keySet().stream(),
                frSystemParamMap.keySet().stream()).collect(Collectors.toSet());
        for(Long orgId : allOrgIdSet) {
            String casParamData = casSystemParamMap.get(orgId);
            String frParamData = frSystemParamMap.get(orgId);
            String paramVal = "2";
            if(StringUtils.isNotEmpty(casParamData)) {
                JSONObject casDataJsonObj = JSON.parseObject(casParamData);
                // CAS text that parses to null yields the default "2" directly.
                if(casDataJsonObj == null) {
                    orgIdAndInternalAccSourceMap.put(orgId, paramVal);
                    continue;
                }
                if(StringUtils.equals(casDataJsonObj.getString("cs126"), "3")) {
                    paramVal = "3";
                } else if(StringUtils.equals(casDataJsonObj.getString("cs126"), "1")) {
                    JSONObject frDataJsonObj = StringUtils.isNotEmpty(frParamData) ? JSON.parseObject(frParamData) : null;
                    if(frDataJsonObj == null || !frDataJsonObj.containsKey("bankaccountsource") ||
                            StringUtils.equals(frDataJsonObj.getString("bankaccountsource"), "bankaccount")) {
                        paramVal = "1";
                    }
                }
            } else { // 如果CAS没有参数，则由FR中的账户来源字段确定
                if(StringUtils.isNotEmpty(frParamData)) {
                    JSONObject frDataJsonObj = StringUtils.isNotEmpty(frParamData) ? JSON.parseObject(frParamData) : null;
                    if(frDataJsonObj != null && StringUtils.equals(frDataJsonObj.getString("bankaccountsource"), "bankaccount")) {
                        paramVal = "1";
                    }
                }
            }
            orgIdAndInternalAccSourceMap.put(orgId, paramVal);
        }
        return orgIdAndInternalAccSourceMap;
    }
}
