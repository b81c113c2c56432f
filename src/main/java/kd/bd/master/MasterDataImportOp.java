/*
 * Import plugin for master data that checks rows and fills group ids before the parent save. Save
 * first calls beforeImportBill, which makes two lookups over all rows. One maps each
 * "groupNumber_standardNumber" key to its group id. The other maps each "number_createOrgNumber"
 * key of existing records to their status. validateDataStatus then walks the rows with a shared
 * iterator. It rejects rows whose status is not the save code, or whose stored record has a
 * non-save status. For each surviving row it writes the looked-up group ids into the
 * group-standard entries. Separately, beforeSave strips the id key from every group-standard
 * entry.
 */
package kd.bd.master;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.enums.StatusEnum;
import kd.bd.master.util.GroupStandardUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * @Description 通用导入
 */
public class MasterDataImportOp extends BatchImportPlugin {
    private final Log log = LogFactory.getLog(MasterDataImportOp.class);
    //导入参数
    public static final String IMPORTTYPE = "importtype";
    //新增导入
    public static final String IMPORTTYPE_NEW = "new";

    @Override
    protected boolean isForceBatch() {
        return super.isForceBatch();
    }


    /**
     * Rows are handed to the import in batches of 1000.
     */
    protected int getBatchImportSize() {
        return 1000;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas,logger);
        try (final TraceSpan span = Tracer.create("MasterDataImportOp","beforeSave") ) {
            removeGroupDataId(billdatas);
        }
    }

    //导入时，去掉分录上的id，使分类根据number和分类标准重新生成id
    private void removeGroupDataId(List<ImportBillData> billdatas) {
        // In each row's entry_groupstandard list, only the entry-level "id" key is removed, and
        // rows without that list are left untouched.
        for (ImportBillData billdata : billdatas) {
            JSONObject data = billdata.getData();
            List<Map<String, Map<String, String>>> entry_standards = (List<Map<String, Map<String, String>>>) data.get("entry_groupstandard");
            if (entry_standards != null && entry_standards.size() > 0) {
                for (Map<String, Map<String, String>> entry_standard : entry_standards) {
                    if (entry_standard.containsKey("id"))
                        entry_standard.remove("id");
                }
            }
        }
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // An empty list returns null and skips the parent save. Rows rejected by beforeImportBill
        // are removed from the list before super.save sees it.
        try (final TraceSpan span = Tracer.create("MasterDataImportOp","beforeImportBill") ) {
            if (rowdatas.isEmpty()) {
                return null;
            }
            beforeImportBill(rowdatas, logger);
        }
        return super.save(rowdatas, logger);
    }

    //所有数据处理之前，做最后的校验与填充
    protected void beforeImportBill(List<ImportBillData> rowdatas, ImportLogger logger) {
        //查询分类所对应的id
        Map<String, Long> groupIds = setGroupData(rowdatas);
        //查询已存在的主数据状态
        Map<String, String> statusMap = queryDataStatusByNumber(rowdatas);

        // The loop does not advance the iterator itself. Each validateDataStatus call takes
        // exactly one row with next and may remove it.
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        try (final TraceSpan span = Tracer.create("MasterDataImportOp","validateDataStatus") ) {
            while (iterator.hasNext()) {
                //校验导入数据的状态
                validateDataStatus(logger, iterator, statusMap,groupIds);
            }
        }
    }

    //获取分类标准和标准上分类的id，填充到分录上
    private void putGroupId(ImportBillData rowdata, Map<String, Long> groupIds, Iterator<ImportBillData> iterator, ImportLogger logger) {
        // An entry with a blank standard or group is skipped. A standard or group that lacks a
        // number fails the whole row, and the return leaves the remaining entries unchecked.
        JSONObject data = rowdata.getData();
        List<Map<String, Map<String, Object>>> entry_standards = (List<Map<String, Map<String, Object>>>) data.get("entry_groupstandard");
        if (entry_standards != null && entry_standards.size() > 0) {
            //循环检查分类标准分类的数据是否完整合法
            for (Map<String, Map<String, Object>> entry_standard : entry_standards) {
                //标准分类
                Map<String, Object> standard = entry_standard.get("standardid");
                if (StringUtils.isBlank(standard)) {
                    //分类标准未填，可以跳过
                    continue;
                }
                if (standard.get("number") == null) {
                    int errMsgRowIndex = rowdata.getStartIndex();
                    logger.log(errMsgRowIndex, ResManager.loadKDString("导入模版中分类标准.分类标准编码列未放出或为空。",
                            "MasterDataImportOp_3", "bd-master-opplugin")).fail();
                    // Removal works on the current row because validateDataStatus has just called
                    // next on this iterator to obtain rowdata.
                    iterator.remove();
                    return;
                }
                String standardNumber = standard.get("number").toString();
                //分类
                Map<String, Object> group = entry_standard.get("groupid");
                if (StringUtils.isBlank(group)) {
                    continue;
                }
                if (group.get("number") == null) {
                    int errMsgRowIndex = rowdata.getStartIndex();
                    logger.log(errMsgRowIndex, ResManager.loadKDString("导入模版中分类.分类编码列未放出或为空。",
                            "MasterDataImportOp_4", "bd-master-opplugin")).fail();
                    iterator.remove();
                    return;
                }
                String groupNumber = group.get("number").toString();
                if (StringUtils.isBlank(groupNumber)) {
                    continue;
                }
                // The key must be built exactly like the one in setGroupData, group number first,
                // then '_', then standard number.
                String key = groupNumber + '_' + standardNumber;
                Long groupid = groupIds.get(key);
                // If no group matches, the group map is left without an id and no error is logged
                // here.
                if (StringUtils.isNotBlank(groupid)) {
                    group.put("id", groupid);
                }
            }
        }
    }

    //根据number和standard 查询group数据的id
    private Map<String, Long> setGroupData(List<ImportBillData> rowdatas) {
        ImportContext ctx = super.ctx;
        String billFormId = ctx.getBillFormId();
        // The numbers from all rows are gathered into two sets so that one cached query covers the
        // whole batch.
        Set<String> groupNumbers = new HashSet<>(rowdatas.size());
        Set<String> standardNumbers = new HashSet<>(rowdatas.size());
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            List<Map<String, Map<String, String>>> entry_standards = (List<Map<String, Map<String, String>>>) data.get("entry_groupstandard");//分类字段
            if (entry_standards != null && entry_standards.size() > 0) {
                //循环检查分类标准分类的数据是否完整合法
                for (Map<String, Map<String, String>> entry_standard : entry_standards) {
                    //标准分类
                    Map<String, String> standard = entry_standard.get("standardid");
                    if (StringUtils.isBlank(standard)) {
                        //分类标准未填
                        continue;
                    }
                    String standardNumber = standard.get("number");
                    // A standard number is collected even when its entry has no group.
                    standardNumbers.add(standardNumber);
                    //分类
                    Map<String, String> group = entry_standard.get("groupid");
                    if (StringUtils.isBlank(group)) {
                        continue;
                    }
                    String groupNumber = group.get("number");
                    if (StringUtils.isBlank(groupNumber)) {
                        continue;
                    }
                    groupNumbers.add(groupNumber);
                }
            }
        }
        //按分类编码和分类标准编码查询分类
        QFilter qFilterParent = new QFilter("number", "in", groupNumbers);
        // The two "in" filters are independent, so pairs not present in the rows can load too. The
        // map key pairs each number with its own standard, so only exact pairs are found later.
        QFilter qFilterStandard = new QFilter("standard.number", "in", standardNumbers);
        // The group entity name is the master data number from GroupStandardUtils followed by
        // "group".
        String masterDataNumber = GroupStandardUtils.getMasterDataNumber(billFormId);
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(masterDataNumber + "group",
                "id,number,standard.number,fullname",
                new QFilter[]{qFilterParent, qFilterStandard});
        Map<String, Long> groupIds = new HashMap<>(loadFromCache.size());
        for (DynamicObject entity : loadFromCache.values()) {
            String number = entity.getString("number");
            String standardNumber = entity.getDynamicObject("standard").getString("number");
            // A group numbered "G01" under standard "S1" is stored under the key "G01_S1" with its
            // id.
            groupIds.put(number + '_' + standardNumber, entity.getLong("id"));
        }
        return groupIds;
    }


    /**
     * 根据单据编号查询系统中已存在的数据的状态
     */
    private Map<String, String> queryDataStatusByNumber(List<ImportBillData> importRowdatas) {
        Map<String, String> statusMap = new HashMap<>(16);
        try (final TraceSpan span = Tracer.create("MasterDataImportOp","queryDataStatusByNumber") ) {
            Map<String, Object> importParamMap = ctx.getOption();
            // The importtype option must be present in the context options, because toString is
            // called on it directly.
            String importType = importParamMap.get(IMPORTTYPE).toString();
            //待查询的单据编号集合
            List<String> queryNumberList = new LinkedList<>();
            for (ImportBillData importRow : importRowdatas) {
                JSONObject importRowJsonData = importRow.getData();
                String importDataStatus = importRowJsonData.getString("status");
                //状态不填时，统一默认状态为:暂存
                if (StringUtils.isEmpty(importDataStatus) || "null".equals(importDataStatus)) {
                    // The default is written back into the row JSON, so later steps read the save
                    // code rather than an empty value.
                    importRowJsonData.put("status", StatusEnum.SAVE.getCode());
                    importDataStatus = importRowJsonData.getString("status");

                }
                // Only save-status rows in an import whose type is not "new" need their stored
                // status checked.
                if (StatusEnum.SAVE.getCode().equals(importDataStatus) && !IMPORTTYPE_NEW.equals(importType)) {
                    queryNumberList.add(importRowJsonData.getString("number"));
                }
            }
            log.info("MasterDataImportOp-importType:" + importType + "," + "queryNumberList:" + queryNumberList);
            Map<Object, DynamicObject> dynamicObjMap = new HashMap<>(queryNumberList.size());
            if (queryNumberList.size() > 0) {
                dynamicObjMap = BusinessDataServiceHelper.loadFromCache(ctx.getBillFormId(),
                        "id,number,createorg,status",
                        new QFilter[]{new QFilter("number", "in", queryNumberList)});
            }
            for (DynamicObject dynamicObj : dynamicObjMap.values()) {
                String number = dynamicObj.getString("number");
                DynamicObject createOrg = dynamicObj.getDynamicObject("createorg");
                String orgNumber = createOrg == null ? "" : createOrg.getString("number");
                // A record numbered "M001" with create org "100" is keyed "M001_100". A record
                // without a create org is keyed "M001_".
                String key = number + "_" + orgNumber;
                String status = dynamicObj.getString("status");
                statusMap.put(key, status);
            }
            log.info("MasterDataImportOp-statusMap:" + statusMap);
        }
        return statusMap;
    }

    /**
     * 校验导入模板上的主数据状态
     */
    private void validateDataStatus(ImportLogger logger, Iterator<ImportBillData> iterator, Map<String, String> statusMap,Map<String, Long> groupIds) {
        // This call consumes exactly one row, which is the precondition that lets putGroupId
        // remove the current row.
        ImportBillData importRowData = iterator.next();
        JSONObject importRowJsonData = importRowData.getData();
        Map<String, Object> importParamMap = ctx.getOption();
        String importType = importParamMap.get(IMPORTTYPE).toString();
        String importDataStatus = importRowJsonData.getString("status");
        //如果未填写状态，默认值为:暂存
        if (StringUtils.isEmpty(importDataStatus) || "null".equals(importDataStatus)) {
            importRowJsonData.put("status", StatusEnum.SAVE.getCode());
            importDataStatus = importRowJsonData.getString("status");
        }
        // Any status other than the save code fails the row, whatever the import type is.
        if (!StatusEnum.SAVE.getCode().equals(importDataStatus)) {
            //主数据导入只能导入状态为暂存的数据
            int errMsgRowIndex = importRowData.getStartIndex();
            logger.log(errMsgRowIndex, ResManager.loadKDString("数据状态必须为暂存才能导入更新。",
                    "MasterDataImportOp_1", "bd-master-opplugin")).fail();
            iterator.remove();
            return;
        }
        //新增导入时，不检测此单据是否有重复数据。
        if (StatusEnum.SAVE.getCode().equals(importDataStatus) && !IMPORTTYPE_NEW.equals(importType)) {
            //导入"暂存"数据时，要同时校验，数据库中是否已存在此单据。
            String number = importRowJsonData.getString("number");
            JSONObject createOrg = importRowJsonData.getJSONObject("createorg");
            // This builds the same key as queryDataStatusByNumber, with an empty org number when
            // createorg is absent, so the lookup can match.
            String orgNumber = createOrg == null ? "" : createOrg.getString("number");
            String key = number + "_" + orgNumber;
            String status = statusMap.get(key);
            // No stored record gives a null status, so the row passes. The row also passes when
            // the stored record is still in save status.
            if (StringUtils.isNotBlank(status) && !StatusEnum.SAVE.getCode().equals(status)) {
                //系统中已存在“非暂存”状态的同编号主数据。则此条记录不允许导入。
                int errMsgRowIndex = importRowData.getStartIndex();
                logger.log(errMsgRowIndex, String.format(ResManager.loadKDString("%s状态下的单据不允许修改。",
                        "MasterDataImportOp_2", "bd-master-opplugin"), StatusEnum.getDescByCode(status))).fail();
                iterator.remove();
                return;
            }
        }
        // Group ids are filled only for rows that passed both status checks.
        putGroupId(importRowData, groupIds,iterator,logger);
    }


}
