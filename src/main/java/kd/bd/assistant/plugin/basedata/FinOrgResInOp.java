/*
 * Copies each selected bank record into a financial-organization info record (entity
 * bd_finorginfo) inside the operation transaction. Before that, onPreparePropertys asks for the
 * bank fields the copy reads, and FinOrgResInValidator reports an error for a bank whose name
 * matches a disabled info record. getFinOrgInfo fetches, in one query, the info records already
 * linked to these banks through bebank whose type is "0", grouped by bank id. A bank with no such
 * record gets a new one, and a bank with several has each of them overwritten. All records are
 * saved in one call and the success count goes to the business log.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bd.assistant.helper.BizLogHelper;
import kd.bd.assistant.plugin.helper.BankCateHelper;
import kd.bd.assistant.plugin.helper.FinOperateServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 金融服务组织资源引入
 */
public class FinOrgResInOp extends AbstractOperationServicePlugIn {

    /**
     * Resource project name passed to ResManager.loadKDString to look up the localized log texts.
     */
    public static final String BOS_BD_OPPLUGIN = "bos-bd-opplugin";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Properties listed here are loaded on the data entities; a field read in
        // beginOperationTransaction but left out here may not be available.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("number");
        fieldKeys.add("name");
        fieldKeys.add("name_eng");
        fieldKeys.add("country");
        fieldKeys.add("province");
        fieldKeys.add("city");
        fieldKeys.add("address");
        fieldKeys.add("telephone");
        fieldKeys.add("fax");
        fieldKeys.add("union_number");
        fieldKeys.add("swift_code");
        fieldKeys.add("routingnum");
        fieldKeys.add("other_code");
        fieldKeys.add("address_eng");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new FinOrgResInValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // One timestamp and user are taken once, so every record saved in this run gets the same
        // modifier and modifytime.
        Date currTime = new Date();
        String userId = RequestContext.get().getUserId();
        List<DynamicObject> saveList = new ArrayList<>(10);
        DynamicObject[] eDataEntities = e.getDataEntities();
        // Existing info records for all selected banks come from a single query rather than one
        // query per bank.
        Map<Long, List<DynamicObject>> finOrgInfoMap = getFinOrgInfo(eDataEntities);
        for (DynamicObject data : eDataEntities) {
            // The fallback list is not put back into the map; it only holds the new record for
            // this bank.
            List<DynamicObject> finOrgInfos = finOrgInfoMap.getOrDefault(data.getLong("id"), new ArrayList<>(2));
            if (finOrgInfos.isEmpty()) {
                // 新增
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("bd_finorginfo");
                // A new record starts with no creator, createtime or enable_time, so the null
                // checks below fill them with the current user and time.
                finOrgInfos.add(new DynamicObject(entityType));
            }
            for (DynamicObject finOrgInfo : finOrgInfos) {
                String unionNumber = data.getString("union_number");
                String name = data.getString("name");
                // The bank category is matched by name and union number; when none is found,
                // bank_cate and logo keep what the record already had, or stay empty on a new
                // record.
                DynamicObject bankCate = BankCateHelper.findBankCate(name, unionNumber);
                if (bankCate != null) {
                    finOrgInfo.set("bank_cate", bankCate);
                    finOrgInfo.set("logo", bankCate.getString("logo"));
                }

                // Type "0" is the same type getFinOrgInfo filters on, so a record saved here is
                // found and updated on the next import instead of being created again.
                QFilter bankFinOrgTypeFilter = new QFilter("type", "=", "0");
                DynamicObject bankType = BusinessDataServiceHelper.loadSingleFromCache("bd_finorgtype", "id,type", new QFilter[] {bankFinOrgTypeFilter});
                finOrgInfo.set("finorgtype", bankType);

                // name takes the value for the current locale, while the English name comes
                // separately from name_eng.
                finOrgInfo.set("name", data.getLocaleString("name").getLocaleValue());
                finOrgInfo.set("name_eng", data.getString("name_eng"));
                finOrgInfo.set("address", data.getString("address"));
                finOrgInfo.set("telephone", data.getString("telephone"));
                finOrgInfo.set("fax", data.getString("fax"));
                finOrgInfo.set("union_number", data.getString("union_number"));
                finOrgInfo.set("swift_code", data.getString("swift_code"));
                finOrgInfo.set("routingnum", data.getString("routingnum"));
                finOrgInfo.set("address_eng", data.getString("address_eng"));
                finOrgInfo.set("other_code", data.getString("other_code"));
                finOrgInfo.set("country", data.getDynamicObject("country"));
                finOrgInfo.set("province", data.getDynamicObject("province"));
                finOrgInfo.set("city", data.getDynamicObject("city"));
                // This link back to the source bank is the key getFinOrgInfo groups existing
                // records by.
                finOrgInfo.set("bebank", data);

                // On an update, creator, createtime and enable_time keep their stored values while
                // modifier and modifytime are replaced; a record created yesterday and re-imported
                // today keeps yesterday's createtime but gets today's modifytime.
                finOrgInfo.set("creator", finOrgInfo.get("creator") == null ? userId : finOrgInfo.get("creator"));
                finOrgInfo.set("createtime", finOrgInfo.get("createtime") == null ? currTime : finOrgInfo.get("createtime"));
                finOrgInfo.set("modifier", userId);
                finOrgInfo.set("modifytime", currTime);
                // Every import enables the record, sets status to "C" and clears parent, even on
                // records that already existed.
                finOrgInfo.set("enable", "1");
                finOrgInfo.set("enable_time", finOrgInfo.get("enable_time") == null ? currTime : finOrgInfo.get("enable_time"));
                finOrgInfo.set("status", "C");
                finOrgInfo.set("parent", null);

                saveList.add(finOrgInfo);
            }
        }

        // When the save succeeds for four of five records, the log message below reports 4,
        // because it counts the success primary keys.
        OperationResult opRes = FinOperateServiceHelper.execOperate("save", "bd_finorginfo", saveList.toArray(new DynamicObject[0]), OperateOption.create());
        // 保存业务日志
        String logMsg = String.format(ResManager.loadKDString("共%d条资源引入成功。", "FinOrgResInOp_0", BOS_BD_OPPLUGIN), opRes.getSuccessPkIds().size());
        BizLogHelper.addLog(null, "bd_finorginfo", ResManager.loadKDString("资源引入", "FinOrgResInOp_1", BOS_BD_OPPLUGIN), logMsg, RequestContext.get().getOrgId());
    }

    /**
     * 获取金融服务组织信息
     */
    private Map<Long, List<DynamicObject>> getFinOrgInfo(DynamicObject[] eDataEntities) {
        // Sized to the number of banks, since at most one key per bank is added.
        Map<Long, List<DynamicObject>> resultMap = new HashMap<>(eDataEntities.length);
        // loadFromCache returns the matching records keyed by primary key; the filter keeps
        // records whose bebank id is among the selected banks and whose type is "0".
        Map<Object, DynamicObject> finOrgInfoMap = BusinessDataServiceHelper
            .loadFromCache("bd_finorginfo", new QFilter[] {new QFilter("bebank", "in", Stream.of(eDataEntities).map(b -> b.getLong("id")).collect(Collectors.toSet())).and("finorgtype.type", "=", "0")});
        // With no matches the map stays empty, and every bank then gets a new record.
        if (finOrgInfoMap != null && !finOrgInfoMap.isEmpty()) {
            for (DynamicObject finOrg : finOrgInfoMap.values()) {
                long beBankId = finOrg.getDynamicObject("bebank").getLong("id");
                // Two records a and b linked to bank 100 end up as resultMap {100: [a, b]}.
                List<DynamicObject> finOrgList = resultMap.getOrDefault(beBankId, new ArrayList<>(2));
                finOrgList.add(finOrg);
                resultMap.put(beBankId, finOrgList);
            }
        }
        return resultMap;
    }
}
