/*
 * Exposes two lookups over bd_wbs records, each returning a map with success, errorMsg and data
 * keys. queryBdWbs looks records up by project number and WBS number. queryBdWbsForProject looks
 * them up by sets of project ids and WBS ids. Both methods start from a failure map and reject the
 * call when neither key is given. They then add one filter per non-null argument, load the
 * matching records with a fixed field list and flatten each record into a map of ten entries. An
 * exception is logged and its message is returned in errorMsg.
 */
package kd.bd.assistant.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.assistant.api.BdWbsService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BdWbsServiceImpl implements BdWbsService {
    
    private static final Log logger = LogFactory.getLog(BdWbsServiceImpl.class);
    
    @Override
    public Map<String, Object> queryBdWbs(String projectNum, String wbsNum, Boolean isCheck, Boolean isInvoice,
        Boolean isPlan) {
        // 默认返回错误结果
        Map<String, Object> resultMap = new HashMap<>(3);
        // The map starts as a failure so that every early return and the catch block only need to
        // overwrite errorMsg; success becomes true only after the load and the mapping loop have
        // completed.
        resultMap.put("success", false);
        resultMap.put("errorMsg", "");
        resultMap.put("data", null);
        
        try {
            // Blank covers null, empty and whitespace-only strings; when both keys are blank the
            // call returns without querying, since otherwise only the Boolean flags, or nothing at
            // all, would restrict the load.
            if (StringUtils.isBlank(projectNum) && StringUtils.isBlank(wbsNum)) {
                resultMap.put("errorMsg", ResManager.loadKDString("项目号和wbs编码至少录入一个。",
                    "BdWbsServiceImpl_0", "bd-assistant-mservice", new Object[0]));
                return resultMap;
            }
            // Flags go through getBooleanString so an unset flag shows as an empty value in the
            // log.
            logger.info(String.format("查询bd_wbs服务参数，项目号：%1$s，wbs编码:%2$s,isCheck:%3$s,isInvoice:%4$s,isPlan:%5$s",
                projectNum, wbsNum, getBooleanString(isCheck), getBooleanString(isInvoice), getBooleanString(isPlan)));
            // 查询任务
            List<QFilter> qFilterList = new ArrayList<>();
            // Each given argument adds one equality filter, and all of them must hold together;
            // for example projectNum P1 with a blank wbsNum and isCheck true yields project.number
            // = P1 and ischeck = true, and the other two flags place no limit.
            if (StringUtils.isNotBlank(projectNum)) {
                qFilterList.add(new QFilter("project.number", "=", projectNum));
            }
            if (StringUtils.isNotBlank(wbsNum)) {
                qFilterList.add(new QFilter("number", "=", wbsNum));
            }
            // A null flag means records with either value are accepted, which is why the flags are
            // Boolean objects rather than primitives.
            if (isCheck != null) {
                qFilterList.add(new QFilter("ischeck", "=", isCheck));
            }
            if (isInvoice != null) {
                qFilterList.add(new QFilter("isinvoice", "=", isInvoice));
            }
            if (isPlan != null) {
                qFilterList.add(new QFilter("isplan", "=", isPlan));
            }
            
            DynamicObject[] wbsColl =
                BusinessDataServiceHelper.load("bd_wbs", "project, id, number, name, isplan, ischeck, isinvoice, level",
                    qFilterList.toArray(new QFilter[qFilterList.size()]));
            // 处理返回结果
            List<Map<String, Object>> dataList = new ArrayList<>(wbsColl.length);
            // Each record becomes a fresh map with the same ten keys; when nothing matches, data
            // is an empty list and success is still true, so an empty result is not reported as a
            // failure.
            for (DynamicObject wbsDyn : wbsColl) {
                Map<String, Object> dataMap = new HashMap<>(16);
                dataMap.put("wbsId", wbsDyn.getLong("id"));
                dataMap.put("wbsNumber", wbsDyn.getString("number"));
                dataMap.put("wbsName", wbsDyn.getString("name"));
                dataMap.put("projectId", wbsDyn.getLong("project.id"));
                dataMap.put("projectNumber", wbsDyn.getString("project.number"));
                dataMap.put("projectName", wbsDyn.getString("project.name"));
                dataMap.put("isCheck", wbsDyn.getBoolean("ischeck"));
                dataMap.put("isInvoice", wbsDyn.getBoolean("isinvoice"));
                dataMap.put("isPlan", wbsDyn.getBoolean("isplan"));
                dataMap.put("wbsLevel", wbsDyn.getInt("level"));
                dataList.add(dataMap);
            }
            
            resultMap.put("success", true);
            resultMap.put("data", dataList);
            // The whole result, including every mapped record, is serialized into the log, so this
            // message grows with the number of matches.
            logger.info("查询bd_wbs服务结果：" + SerializationUtils.toJsonString(resultMap));
            return resultMap;
        } catch (Exception e) {
            logger.error("查询bd_wbs服务异常", e);
            // 返回错误结果
            resultMap.put("errorMsg", e.getMessage());
            return resultMap;
        }
        
    }
    
    /**
     * Maps an unset flag to an empty string for log messages only; it plays no part in the query.
     */
    private String getBooleanString(Boolean b) {
        return b == null ? "" : b.toString();
    }
    
    @Override
    public Map<String, Object> queryBdWbsForProject(Set<Long> projectSet, Set<Long> wbsSet, Boolean isCheck,
        Boolean isInvoice, Boolean isPlan) {
        // 默认返回错误结果
        Map<String, Object> resultMap = new HashMap<>(3);
        resultMap.put("success", false);
        resultMap.put("errorMsg", "");
        resultMap.put("data", null);
        
        try {
            // Only null is rejected here: an empty set passes this check and is still passed on as
            // an in filter, and when one set is null the other alone decides the scope.
            if (projectSet == null && wbsSet == null) {
                resultMap.put("errorMsg", ResManager.loadKDString("项目号和wbs编码至少录入一个。",
                    "BdWbsServiceImpl_0", "bd-assistant-mservice", new Object[0]));
                return resultMap;
            }
            logger.info(String.format("查询bd_wbs服务参数，项目号：%1$s，wbs编码:%2$s,isCheck:%3$s,isInvoice:%4$s,isPlan:%5$s",
                projectSet, wbsSet, getBooleanString(isCheck), getBooleanString(isInvoice), getBooleanString(isPlan)));
            // 查询任务
            List<QFilter> qFilterList = new ArrayList<>();
            if (projectSet != null) {
                // Matching is by record id with in, unlike queryBdWbs, which matches numbers with
                // equality, so one call can cover many projects or WBS records at once.
                qFilterList.add(new QFilter("project.id", "in", projectSet));
            }
            if (wbsSet != null) {
                qFilterList.add(new QFilter("id", "in", wbsSet));
            }
            if (isCheck != null) {
                qFilterList.add(new QFilter("ischeck", "=", isCheck));
            }
            
            if (isInvoice != null) {
                qFilterList.add(new QFilter("isinvoice", "=", isInvoice));
            }
            if (isPlan != null) {
                qFilterList.add(new QFilter("isplan", "=", isPlan));
            }
            
            DynamicObject[] wbsColl =
                BusinessDataServiceHelper.load("bd_wbs", "project, id, number, name, isplan, ischeck, isinvoice, level",
                    qFilterList.toArray(new QFilter[qFilterList.size()]));
            // 处理返回结果
            List<Map<String, Object>> dataList = new ArrayList<>(wbsColl.length);
            for (DynamicObject wbsDyn : wbsColl) {
                Map<String, Object> dataMap = new HashMap<>(16);
                dataMap.put("wbsId", wbsDyn.getLong("id"));
                dataMap.put("wbsNumber", wbsDyn.getString("number"));
                dataMap.put("wbsName", wbsDyn.getString("name"));
                dataMap.put("projectId", wbsDyn.getLong("project.id"));
                dataMap.put("projectNumber", wbsDyn.getString("project.number"));
                dataMap.put("projectName", wbsDyn.getString("project.name"));
                dataMap.put("isCheck", wbsDyn.getBoolean("ischeck"));
                dataMap.put("isInvoice", wbsDyn.getBoolean("isinvoice"));
                dataMap.put("isPlan", wbsDyn.getBoolean("isplan"));
                dataMap.put("wbsLevel", wbsDyn.getInt("level"));
                dataList.add(dataMap);
            }
            
            resultMap.put("success", true);
            resultMap.put("data", dataList);
            logger.info("查询bd_wbs服务结果：" + SerializationUtils.toJsonString(resultMap));
        } catch (Exception e) {
            logger.error("查询bd_wbs服务异常", e);
            // 返回错误结果
            resultMap.put("errorMsg", e.getMessage());
        }
        // The success path and the catch block both fall through to this single return; the guard
        // above is the only other exit.
        return resultMap;
    }
}
