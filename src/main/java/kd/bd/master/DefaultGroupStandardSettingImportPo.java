/*
 * Validates imported group-standard settings before they are saved. Each row must name one of
 * three master data types and a business object that exists, must not turn a stored non-preset
 * setting into a preset one or the reverse, and must not create a new preset setting. Its group
 * standard, if filled, must be an enabled record of the matching type. Every message for a row
 * goes into one builder. A row with any message is logged as failed and removed from the list
 * before the parent save runs, so only passing rows are persisted.
 */
package kd.bd.master;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * @Description 预置分组标准设置导入插件
 */
public class DefaultGroupStandardSettingImportPo extends BatchImportPlugin {

    /**
     * An empty list returns null without calling the parent save. Otherwise checkData prunes the
     * list in place, and the trace span closes before super.save receives the pruned list.
     */
    @Override
    public ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        try (final TraceSpan span = Tracer.create("DefaultGroupStandardSettingImportPo","checkData") ) {
            if (rowdatas.isEmpty()) {
                return null;
            }
            checkData(rowdatas, logger);
        }

        return super.save(rowdatas, logger);
    }

    //字段更新规则覆盖
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> itemList = super.getOverrideFieldsConfig();
        List<ComboItem> newItemList = new ArrayList<>();
        // Only the mastertype and object items of the parent's list are kept. This matches the key
        // pair returned by getDefaultKeyFields, and every other field is dropped from the override
        // choices.
        for(ComboItem item:itemList){
            if("mastertype".equals(item.getValue())||"object".equals(item.getValue())){
                newItemList.add(item);
            }
        }
        return newItemList;
    }

    /**
     * 获取默认关键字段。如果是多个字段，用“,”来分隔
     */
    public String getDefaultKeyFields() {
        // Yields "mastertype,object", the same pair that checkData uses to find an already stored
        // setting.
        return "mastertype".concat(",").concat("object");
    }

    /**
     * Each non-null row is checked in turn. Rows are removed through the iterator, so the caller's
     * list shrinks while it is walked without breaking the iteration.
     */
    private void checkData(List<ImportBillData> rowDatas, ImportLogger logger) {
        Iterator<ImportBillData> rowDataIterator = rowDatas.iterator();
        while (rowDataIterator.hasNext()) {
            ImportBillData billData = rowDataIterator.next();
            if(billData == null){
                continue;
            }
            JSONObject jsonData = billData.getData();
            // Only an explicit true counts as preset. A missing or null flag becomes false, so
            // isPresetNew is never null in the comparisons below.
            Boolean isPresetNew = Boolean.TRUE.equals(jsonData.getBoolean("ispreset"));
            String masterTypeNew =jsonData.getString("mastertype");
            JSONObject objectNew =jsonData.getJSONObject("object");

            int errMsgRowIndex = billData.getStartIndex();
            StringBuilder errMsgBuilder = new StringBuilder();

            checkMasterType(masterTypeNew,errMsgBuilder);
            checkObject(objectNew,errMsgBuilder);
            //查询系统中已存在的设置数据
            if (errMsgBuilder.length() == 0) {
                QFilter q = new QFilter("mastertype", "=", masterTypeNew);
                QFilter p = new QFilter("object", "=", objectNew.getString("number"));
                QFilter[] qs = {q.and(p)};
                DynamicObject set = BusinessDataServiceHelper.loadSingle("bd_groupstandardset",
                        "id,mastertype,object,matgroupstandardcode,cusgroupstandardcode,supgroupstandardcode,ispreset",
                        qs);
                //已存在的数据
                if(set!=null){
                    Boolean isPresetOld =set.getBoolean("ispreset");
                    // The incoming row is marked preset. It is rejected if the stored setting is
                    // not preset, and the type and object of the row are also compared with the
                    // stored ones.
                    if (isPresetNew) {
                        if(!isPresetNew.equals(isPresetOld)){
                            errMsgBuilder.append(ResManager.loadKDString("只能导入非预置数据。",
                                    "DefaultGroupStandardSettingImportPo_2", "bd-master-opplugin"));
                        }
                        String masterTypeOld = set.getString("mastertype");
                        if (!masterTypeOld.equals(masterTypeNew)) {
                            errMsgBuilder.append(ResManager.loadKDString("预置数据不能修改主数据类型，导入失败。",
                                    "DefaultGroupStandardSettingImportPo_3", "bd-master-opplugin"));
                        }
                        DynamicObject objectOld = set.getDynamicObject("object");
                        if (!objectNew.getString("number").equals(objectOld.getString("number"))) {
                            errMsgBuilder.append(ResManager.loadKDString("预置数据不能修改业务对象，导入失败。",
                                    "DefaultGroupStandardSettingImportPo_4", "bd-master-opplugin"));
                        }
                    }else{
                        // The incoming row is not preset, so it fails when the stored setting is
                        // preset.
                        if(!isPresetNew.equals(isPresetOld)){
                            errMsgBuilder.append(ResManager.loadKDString("预置数据不能修改预置标识，导入失败。",
                                    "DefaultGroupStandardSettingImportPo_5", "bd-master-opplugin"));
                        }
                    }
                }else{
                    // No stored setting matches, so the row would create one, and creating a
                    // preset setting is refused.
                    if (isPresetNew) {
                        errMsgBuilder.append(ResManager.loadKDString("不能新增预置数据，导入失败。",
                                "DefaultGroupStandardSettingImportPo_1", "bd-master-opplugin"));
                    }
                }

            }
            // This runs even after earlier failures, so one row can carry several messages joined
            // together.
            checkGroupStandard(masterTypeNew,jsonData,errMsgBuilder);
            if(errMsgBuilder.length() > 0) {
                // All of a row's messages are logged once, at the row's start index.
                logger.log(errMsgRowIndex, errMsgBuilder.toString()).fail();
                rowDataIterator.remove();
            }
        }
    }

    /**
     *
     * @param object 业务对象
     * @param errMsgBuilder 错误信息拼接
     */
    private void checkObject(JSONObject object,StringBuilder errMsgBuilder){
        if(object == null){
            errMsgBuilder.append(ResManager.loadKDString("业务对象不正确，导入失败。",
                    "DefaultGroupStandardSettingImportPo_6", "bd-master-opplugin"));
            return;
        }
        QFilter q = new QFilter("number","=",object.getString("number"));
        QFilter[] qs = {q};
        // The object is looked up by its number among entity objects through the cache. A missing
        // number or an unknown object gets the same message as a null object.
        DynamicObject objDym =  BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject","id",qs);
        if(objDym == null){
            errMsgBuilder.append(ResManager.loadKDString("业务对象不正确，导入失败。",
                    "DefaultGroupStandardSettingImportPo_6", "bd-master-opplugin"));
        }
    }

    /**
     *
     * @param masterType 数据类型
     * @param jsonData 导入行数据
     * @param errMsgBuilder 错误信息拼接
     */
    private void checkGroupStandard(String masterType,JSONObject jsonData,StringBuilder errMsgBuilder){
        JSONObject jsonSub = null;
        // The group-standard field is chosen by master type. An unrecognized type leaves jsonSub
        // null and returns, because checkMasterType has already reported it.
        if("bd_material".equals(masterType)){
            jsonSub = jsonData.getJSONObject("matgroupstandardcode");
        }else if("bd_customer".equals(masterType)){
            jsonSub = jsonData.getJSONObject("cusgroupstandardcode");
        }else if("bd_supplier".equals(masterType)){
            jsonSub = jsonData.getJSONObject("supgroupstandardcode");
        }
        if(jsonSub==null){
            return;
        }
        String number = jsonSub.getString("number");
        QFilter q = new QFilter("number","=",number);
        QFilter qEnable = new QFilter("enable","=","1");
        QFilter[] qs = {q.and(qEnable)};
        // The entity name is the master type plus "groupstandard", for example "bd_supplier"
        // becomes "bd_suppliergroupstandard". Only records with enable equal to "1" match.
        DynamicObject supDym =  BusinessDataServiceHelper.loadSingleFromCache(masterType+"groupstandard","id",qs);
        if(supDym == null){
            if("bd_material".equals(masterType)){
                errMsgBuilder.append(ResManager.loadKDString("物料分类标准不正确，导入失败。",
                        "DefaultGroupStandardSettingImportPo_7", "bd-master-opplugin"));
            }else if("bd_customer".equals(masterType)){
                errMsgBuilder.append(ResManager.loadKDString("客户分类标准编码不正确，导入失败。",
                        "DefaultGroupStandardSettingImportPo_9", "bd-master-opplugin"));
            } else if("bd_supplier".equals(masterType)){
                errMsgBuilder.append(ResManager.loadKDString("供应商分类标准编码不正确，导入失败。",
                        "DefaultGroupStandardSettingImportPo_10", "bd-master-opplugin"));
            }
        }
    }

    private void checkMasterType(String masterTypeNew,StringBuilder errMsgBuilder){
        // Exactly three master types are accepted, and any other value, including null, adds one
        // message.
        if(!"bd_material".equals(masterTypeNew)&&
                !"bd_customer".equals(masterTypeNew)&&
                !"bd_supplier".equals(masterTypeNew)){
            errMsgBuilder.append(ResManager.loadKDString("主数据类型不正确，导入失败。",
                    "DefaultGroupStandardSettingImportPo_8", "bd-master-opplugin"));
        }
    }


}
