/*
 * Filters and finishes batch imports of per-user reimbursement level settings. beforeSave runs
 * beforeImportData on each row and drops any row it rejects: rows in "new" import mode, rows
 * naming unknown companies or levels, rows with no number, rows whose user is missing or already
 * audited, and rows naming companies outside the user's departments. Level objects found during
 * that check are kept in levelMap under "company#level" keys. save later reads those keys when it
 * rebuilds each saved row's entries, so beforeSave must run first on the same plugin instance.
 * orgMap caches company lookups and is emptied at the start of each row check.
 */
package kd.bd.assistant.opplugin.er.daily;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.er.util.ErReimburseSettingUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.lang.StringUtils;

public class ErReimburseSettingImportDataOp extends BatchImportPlugin {

    /**
     * Instance logger for rows that are dropped; some drops are written only here and not to the
     * import log.
     */
    private Log log = LogFactory.getLog(ErReimburseSettingImportDataOp.class);

    /**
     * Keyed by company number plus "#" plus level number, for example "C01#L2". It is never
     * cleared, so a level found for one row is reused by later rows and by save.
     */
    private Map<String, Object> levelMap = new HashMap<>(8);
    /**
     * Company number to loaded org object, or null when the lookup failed. beforeImportData clears
     * it per row, so its values are that row's companies.
     */
    private Map<String, Object> orgMap = new HashMap<>(8);

    @Override
    public List<ComboItem> getOverrideFieldsConfig(){
        //隐藏导入报销级别设置为覆盖依据的选项
        List<ComboItem> overrideFieldsConfig = super.getOverrideFieldsConfig();
        Iterator<ComboItem> iterator = overrideFieldsConfig.iterator();
        while (iterator.hasNext()){
            ComboItem comboItem = iterator.next();
            // Only the first matching option is removed; the loop stops there.
            if ("reimburselevel".equals(comboItem.getValue())){
                iterator.remove();
                break;
            }
        }
        return overrideFieldsConfig;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        Iterator<ImportBillData> iterator = billdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData data = iterator.next();
            // A false result removes the row through the iterator, so super.save never receives
            // it.
            boolean beforeImportData = beforeImportData(data, ctx.getOption(), logger);
            if (!beforeImportData) {
                iterator.remove();
            }
        }
    }

    private boolean beforeImportData(ImportBillData importData, Map<String, Object> option, ImportLogger importlogs) {

        JSONObject data = importData.getData();
        String importType = (String)option.get("importtype");
        // Only the value "new" is rejected; any other value, or no value, goes on to the entry
        // checks.
        if (importType != null && "new".equals(importType)){
            log.info(String.format("导入的数据不支持新增操作:%s", data));
            importlogs.log(importData.getStartIndex(),
                    ResManager.loadKDString("不支持“新增”导入，请选择“覆盖”或“覆盖新增”。",
                            "ErReimburseSettingImportDataOp_0",
                            "bd-assistant-opplugin",
                            new Object[0])).fail();
            return false;
        }

        JSONArray reimburseentry = (JSONArray)data.get("reimlevelentry");
        // Emptying the cache here limits the company-membership check further down to companies
        // named by this row.
        if (orgMap.size() != 0) {
            orgMap.clear();
        }
        // Entries without an entryreimburselevel are skipped, so their company is neither checked
        // nor added to orgMap.
        for(int i = 0; i < reimburseentry.size(); ++i) {
            Map<String, String> reimburseLevel = (Map)reimburseentry.getJSONObject(i).get("entryreimburselevel");
            if (reimburseLevel != null) {
                String reimburseLevelNumber = reimburseLevel.get("number");
                String companyNumber = reimburseentry.getJSONObject(i).getJSONObject("company").getString("number");
                DynamicObject company = (DynamicObject) this.getOrgByNum(companyNumber);
                Object level = this.levelMap.get(companyNumber + "#" + reimburseLevelNumber);
                // A cached level means this company and level pair already passed for an earlier
                // entry or row, so no query runs.
                if (level == null) {
                    if (company == null){
                        //公司不存在，直接返回操作失败
                        importlogs.log(importData.getStartIndex(),
                                String.format(ResManager.loadKDString("“%s”公司不存在，请修改。",
                                        "ErReimburseSettingImportDataOp_5",
                                        "bd-assistant-opplugin",
                                        new Object[0]), companyNumber)).fail();
                        return false;
                    }
                    // The base-data filter limits the query to levels the company may use, and the
                    // number must match an enabled level.
                    QFilter er_reimburselevelFilter = BaseDataServiceHelper.getBaseDataFilter("er_reimburselevel", (Long)company.getPkValue());
                    DynamicObject remburseLevel = BusinessDataServiceHelper.loadSingle("er_reimburselevel", "number", new QFilter[]{er_reimburselevelFilter,QFilter.of("number=? and enable='1'",new Object[]{reimburseLevelNumber})});
                    if (remburseLevel == null) {
                        log.info(String.format("报销级别 %s 不存在，请修正对应的报销级别", reimburseLevelNumber));
                        importlogs.log(importData.getStartIndex(),
                                String.format(ResManager.loadKDString("报销级别“%s”不存在，请重新选择。",
                                        "ErReimburseSettingImportDataOp_1",
                                        "bd-assistant-opplugin",
                                        new Object[0]), reimburseLevelNumber)).fail();
                        return false;
                    }
                    this.levelMap.put(companyNumber + "#" + reimburseLevelNumber, remburseLevel);
                }
            }
        }

        // The value is read before the key check; a missing key drops the row with a log line only
        // and no import-log failure.
        Object number = data.get("number");
        if(!data.containsKey("number")) {
            log.info(data+"，这条记录excel没有包含number, number是必录的！！！");
            return false;
        }

        // Users are matched by number alone, so the result length decides the branch below.
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,entryentity,entryentity.dpt", new QFilter[]{QFilter.of("number=?", new Object[]{number})});

        if(users == null || users.length<1){
            importlogs.log(importData.getStartIndex(),
                    String.format(ResManager.loadKDString("编码为%s的员工不存在，请修改。",
                            "ErReimburseSettingImportDataOp_2",
                            "bd-assistant-opplugin",
                            new Object[0]), number)).fail();
            return false;
        }else if(users.length==1){
            // Setting id to the user's pk makes the save target that user's setting record, which
            // is loaded by the same pk just below.
            data.put("id", users[0].getPkValue());

            //导入校验："er_reimbursesetting"已审核状态校验
            DynamicObject reimburseLevelSetting = BusinessDataServiceHelper.loadSingleFromCache(users[0].getPkValue(), "er_reimbursesetting", "auditstatus");
            if(reimburseLevelSetting != null){
                String auditstatus = reimburseLevelSetting.getString("auditstatus");
                // A status of "C" rejects the row, which the message reports as an audited
                // setting.
                if(auditstatus != null && StringUtils.equals("C", auditstatus)){
                    importlogs.log(importData.getStartIndex(), String.format(
                            ResManager.loadKDString("人员（%s）的报销级别设置已审核，不允许更新。", "ErReimburseSettingImportDataOp_3",
                                    "bd-assistant-opplugin", new Object[0]), number)).fail();
                    return false;
                }
            }

            //获取当前用户的全部公司
            Set<Object> dptOfUser = users[0].getDynamicObjectCollection("entryentity").stream().map(e -> e.getDynamicObject("dpt")).filter(Objects::nonNull).map(DynamicObject::getPkValue).collect(Collectors.toSet());
            // Each department maps to its company id, or 0L when the lookup returns no id, so such
            // a department matches no imported company.
            Set<Object> companysOfUser = dptOfUser.stream().map(e -> OrgUnitServiceHelper.getCompanyfromOrg(e).getOrDefault("id", 0L)).collect(Collectors.toSet());

            //需要导入的公司去掉用户所属的公司，剩余的即为用户不属于的公司
            Set<Object> importDptOfUser = orgMap.values().stream().map(e->((DynamicObject)e).getPkValue()).collect(Collectors.toSet());
            // After removal, only companies outside every department of the user remain; one left
            // is enough to reject the row.
            importDptOfUser.removeIf(companysOfUser::contains);

            if(importDptOfUser.size()!=0){
                importlogs.log(importData.getStartIndex(), String.format(
                        ResManager.loadKDString("员工岗位不存在该公司（%s），不允许更新。", "ErReimburseSettingImportDataOp_4",
                                "bd-assistant-opplugin", new Object[0]), number)).fail();

                return false;
            }
            return true;
        }else{
            // Two or more users with the same number drop the row with a log line only.
            log.info(String.format("t_sec_user表中查询到number=%s的用户大于一条，不符合要求，理论一个工号只属于一个用户",number));
            return false;
        }

    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        ApiResult r = super.save(rowdatas, logger);
        // When the base save fails, the related-data update is skipped for every row.
        boolean success = r.getSuccess();
        if (success) {
            Iterator<ImportBillData> ite = rowdatas.iterator();
            while(ite.hasNext()) {
                ImportBillData importBillData = ite.next();
                JSONObject data = importBillData.getData();
                // This is the user pk stored by beforeImportData.
                Long userId = (Long)data.get("id");

                DynamicObjectCollection reimlevelentry = getDynamicObjects(data, userId);
                ErReimburseSettingUtil.updateRelation(userId, reimlevelentry);
            }
        }
        return r;
    }

    /**
     * Builds the setting's entry list from the row's JSON, using org and level objects from the
     * caches rather than the JSON values.
     */
    private DynamicObjectCollection getDynamicObjects(JSONObject data, Long userId) {
        JSONArray reimlevelentryJSON = (JSONArray) data.get("reimlevelentry");
        DynamicObject reimbursesetting = BusinessDataServiceHelper.loadSingleFromCache(userId, "er_reimbursesetting",
                "reimlevelentry.company,reimlevelentry.entryreimburselevel");
        // The entries the save just stored are replaced by those built from the row, so each
        // imported company appears once.
        DynamicObjectCollection reimlevelentry = reimbursesetting.getDynamicObjectCollection("reimlevelentry");
        reimlevelentry.clear();
        DynamicObjectType type = reimlevelentry.getDynamicObjectType();
        for (int i = 0; i < reimlevelentryJSON.size(); ++i) {
            JSONObject entryJSON = reimlevelentryJSON.getJSONObject(i);
            Object orgByNum = getOrgByNum(entryJSON.getJSONObject("company").getString("number"));
            // An unknown company skips only that entry; later entries of the row are still
            // processed.
            if (orgByNum==null){
                continue;
            }
            DynamicObject entry = (DynamicObject)type.createInstance();
            entry.set("company", orgByNum);
            JSONObject entryReimburseLevel = entryJSON.getJSONObject("entryreimburselevel");

            if (entryReimburseLevel != null) {
                String reimburseLevelNumber = entryReimburseLevel.getString("number");
                // The key is built the same way as in beforeImportData, so the level object comes
                // from levelMap without a query.
                entry.set("entryreimburselevel", this.levelMap.get(entryJSON.getJSONObject("company").getString("number") + "#" + reimburseLevelNumber));

                // An entry without entryreimburselevel is not added, which matches the entries
                // that beforeImportData skipped.
                reimlevelentry.add(entry);
            }
        }
        return reimlevelentry;
    }

    /**
     * Returns the enabled org with this number, loading it on the first request. A null result is
     * also stored, so an unknown number is queried again on each call.
     */
    private Object getOrgByNum(String orgnum) {
        Object org = this.orgMap.get(orgnum);
        if (org == null) {
            org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", new QFilter[]{new QFilter("number", "=", orgnum), new QFilter("enable", "=", true)});
            this.orgMap.put(orgnum, org);
        }
        return org;
    }
}
