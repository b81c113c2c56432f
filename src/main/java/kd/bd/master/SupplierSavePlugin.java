/*
 * Supplier save operation plugin that requests extra fields, adds the save validator and works in
 * three stages around the transaction. Before the transaction it fills required fields and status
 * on each supplier, records group-standard data in a fresh operation context and creates or
 * updates business partners. After execution it writes group-standard detail rows from that same
 * context and keeps only the suppliers collected in successObjs. At the end it writes each
 * supplier's internal company into t_bd_supplier_b.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.consts.SupplierStatusConst;
import kd.bd.master.helper.BizInfoHelper;
import kd.bd.master.helper.BizpartnerHelper;
import kd.bd.master.helper.GroupStandardHelper;
import kd.bd.master.helper.MasterDataHelper;
import kd.bd.master.helper.SupplierServiceHelper;
import kd.bd.master.util.MasterClearDataEntityCacheUtil;
import kd.bd.master.util.MasterDataUtil;
import kd.bd.master.validator.SupplierSaveValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.OperationContext;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 保存插件
 */
public class SupplierSavePlugin extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(SupplierSavePlugin.class);
    /**
     * Instance helper used only for getGroupOrg; the other group-standard calls in this class are
     * static.
     */
    private GroupStandardHelper groupStandardHelper = new GroupStandardHelper();
    /**
     * Table whose internal company column endOperationTransaction updates by supplier id.
     */
    private static final String TARGET_TABLE_NAME = "t_bd_supplier_b";

    /**
     * Adds the fields the later stages read or write, such as bizpartner, supplier_status, group
     * and internal_company, so they are present on the data entities those stages receive.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("isdefault_linkman");
        e.getFieldKeys().add("isdefault_bank");
        e.getFieldKeys().add("bankaccount");
        e.getFieldKeys().add("bizfunction");
        e.getFieldKeys().add("type");
        e.getFieldKeys().add("idno");
        e.getFieldKeys().add("simplepinyin");
        e.getFieldKeys().add("group");
        e.getFieldKeys().add("bizpartner");
        e.getFieldKeys().add("supplier_status");
        e.getFieldKeys().add("invoicesupplierid");
        e.getFieldKeys().add("receivingsupplierid");
        e.getFieldKeys().add("deliversupplierid");
        e.getFieldKeys().add("entry_groupstandard");
        e.getFieldKeys().add("invalid");
        e.getFieldKeys().add("deleteidentity");
        e.getFieldKeys().add("associatedaddress");
        e.getFieldKeys().add("simplename");
        e.getFieldKeys().add("country");
        e.getFieldKeys().add("bizpartner_address");// 稳健性，用来保存业务伙伴地址
        e.getFieldKeys().add("linkman");// 稳健性，用来保存业务伙伴联系人

        e.getFieldKeys().add("bizpartner_phone");// 稳健性，用来保存业务伙伴联系人电话
        e.getFieldKeys().add("bizpartner_fax");// 稳健性，用来保存业务伙伴联系人传真

        e.getFieldKeys().add("societycreditcode");// 稳健性，用来保存统一社会信用代码
        e.getFieldKeys().add("tx_register_no");// 稳健性，用来保存纳税人识别号
        e.getFieldKeys().add("artificialperson");// 稳健性，对应供应商法人
        e.getFieldKeys().add("internal_company");// 稳健性，用来保存自有企业
        e.getFieldKeys().add("picturefield");// 稳健性，图片
        e.getFieldKeys().add("regcapital");// 稳健性，注册资本
        e.getFieldKeys().add("establishdate");// 稳健性，成立日期
        e.getFieldKeys().add("businessterm");// 稳健性，营业期限
        e.getFieldKeys().add("businessscope");// 稳健性，经营范围
        e.getFieldKeys().add("postal_code");// 稳健性，邮政编码
        e.getFieldKeys().add("admindivision");// 稳健性，行政区域
        e.getFieldKeys().add("url");// 稳健性，网址
        e.getFieldKeys().add("iban");// 稳健性，IBAN号码
        e.getFieldKeys().add("creator");// 稳健性，创建人
        e.getFieldKeys().add("taxregistplace");// 稳健性，税务登记地址
        e.getFieldKeys().add("entry_tax");// 稳健性，税务分录
        e.getFieldKeys().add("duns");// 稳健性，邓白氏编号
        e.getFieldKeys().add("curegcapital");// 稳健性，注册币种
        e.getFieldKeys().add("source");// 稳健性，来源
        e.getFieldKeys().add("chkisinternalcompany");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        try (TraceSpan span = Tracer.create("SupplierSavePlugin",
                "validator: SupplierSaveValidator")) {
            e.addValidator(new SupplierSaveValidator());
        }
    }

    /**
     * Runs before the save inside the transaction; a failure in the business-partner save cancels
     * the operation and is rethrown as a KDBizException with a localized prefix.
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        log.info("SupplierSavePlugin.beginOperationTransaction, record num:"
                + (e.getDataEntities() == null ? "null" : e.getDataEntities().length));
        // The normal supplier status is loaded once from cache and handed to
        // setSupplierRequiredFields for every supplier in the batch.
        try (TraceSpan span = Tracer.create("SupplierSavePlugin",
                "beginOperationTransaction")) {
            // 设置默认状态
            DynamicObject defaultSupSatus = BusinessDataServiceHelper
                    .loadSingleFromCache(SupplierStatusConst.SUPPLIERSTATUS_NORMAL,
                            "bd_supplierstatus");
            // 集团标准开关操作
            operationContext = new OperationContext();
            // The context assigned just above replaces the inherited operationContext; its
            // parameter map, created here if absent, is filled per supplier by setGroupData and
            // read back in afterExecuteOperationTransaction, so that method depends on this one
            // having run first on the same plugin instance.
            Map<String, Object> map = operationContext.getParameter();
            if (map == null) {
                map = new HashMap<>();
                operationContext.setParameter(map);
            }
            List<DynamicObject> newBizPartners = new ArrayList<>();
            List<DynamicObject> oldBizPartners = new ArrayList<>();
            // Per supplier, group data is recorded first, then public and supplier required fields
            // are filled, then status is set, and only then is the supplier sorted into the new or
            // existing partner list.
            for (DynamicObject data : e.getDataEntities()) {
                String supplierId = MasterDataHelper.getDataPk(data);
                // 记录组织范围及数据状态
                GroupStandardHelper.setGroupData(map, data, supplierId, e.getOperationKey());
                // 1.编码、编号、创建人、创建时间
                MasterDataHelper.setPublicRequiredFields(data);
                // 2.供应商状态、下拉单据编号、简拼
                SupplierServiceHelper.setSupplierRequiredFields(data, supplierId, defaultSupSatus);
                // 3.审核、反审核或终止时需要设置status状态 做一下兼容老旧业务JAVAPI的处理
                MasterDataHelper.setDataStatus(data, getOption());
                // 4.记录业务伙伴与供应商的关系
                // 业务伙伴打开的情况下，页面上新建，bizpartner为空需要新建业务伙伴。通过JAVAAPI操作，肯定是已经有业务伙伴不需要再新建；对于新增的entity，状态接下来会变成已新增，需要增加日志
                if (data.get("bizpartner") == null) {
                    // A supplier without a business partner goes to the list for partners to be
                    // created; the others go to the list for partners to be updated.
                    newBizPartners.add(data);
                } else {
                    // 通过JAVAAPI修改的供应商，肯定有业务伙伴，接下来状态会变成已修改，需要增加日志
                    oldBizPartners.add(data);
                }
            }
            // 5.保存或修改业务伙伴
            // 判断业务伙伴是否启用
            if (BizpartnerHelper.isEnablepartner()) {
                try {
                    log.info("newBizPartners:" + newBizPartners.size() + " oldBizPartners"
                            + oldBizPartners.size());
                    // Partners for the whole batch are saved in one call, so a single failure
                    // cancels the operation for every supplier in it.
                    BizpartnerHelper.saveBizPartner(newBizPartners, oldBizPartners);
                } catch (Exception ex) {
                    e.setCancelOperation(true);
                    // A null exception message becomes an empty suffix, leaving only the localized
                    // prefix as the error text.
                    String detailMessage = ex.getMessage() != null ? ex.getMessage() : "";
                    String beforeMsg = ResManager.loadKDString("商务伙伴保存失败：", "BASEDATA-W-373526",
                            "bd-master-opplugin");
                    throw new KDBizException(beforeMsg + detailMessage);
                }
            }

            // 同步更新业务信息
            if (BizInfoHelper.isEnableSyncBizInfo()) {
                // Runs only when business-info sync is enabled, and only after the partner step
                // has passed without error.
                BizInfoHelper.updateBizInfoByNameAndType(e.getDataEntities(), operationResult);
            }
        }

    }

    /**
     * Runs after the save has executed and reads the parameter map that beginOperationTransaction
     * stored in operationContext; with no data entities it returns before touching the map.
     */
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        try (TraceSpan span = Tracer.create("SupplierSavePlugin",
                "afterExecuteOperationTransaction")) {
            if (e.getDataEntities() == null || e.getDataEntities().length <= 0) {
                return;
            }
            Map<String, Object> map = operationContext.getParameter();
            try (TraceSpan te = Tracer.create("MaterialSavePlugin", "getGroupOrg")) {
                // 设置集团标准控制字的值
                groupStandardHelper.getGroupOrg(map, e.getDataEntities(), "bd_suppliergroup");
            }
            // successObjs, entityGroupDetails and deleteIds are filled by setGroupDetail across
            // all suppliers and applied together after the loop.
            List<DynamicObject> successObjs = new ArrayList<>();
            List<DynamicObject> entityGroupDetails = new ArrayList<>();
            Set<Long> deleteIds = new HashSet<>();
            // flag is threaded through checkMasterId for each supplier, and its final value
            // decides whether the kept suppliers are saved again.
            boolean flag = false;
            // 查询已有的数据
            Map<String, Map<Object, DynamicObject>> grpDetailFromDB = GroupStandardHelper.queryGrpDetailByMasterId(e, map);
            // Existing group details are fetched once before the loop and shared by every
            // supplier's setGroupDetail call.
            for (DynamicObject dataEntity : e.getDataEntities()) {
                try {
                    // 集团标准的处理,设置集团标准控制字和集团标准详情
                    GroupStandardHelper.setGroupDetail("bd_supplier", map, successObjs, entityGroupDetails, deleteIds,
                            dataEntity, e.getOperationKey(), grpDetailFromDB);
                } catch (KDBizException exp) {
                    // A KDBizException for one supplier is recorded as that supplier's error, and
                    // the loop goes on with the rest.
                    operationResult
                            .addErrorInfo(
                                    MasterDataUtil.buildErrMessage(dataEntity, exp,
                                            ResManager.loadKDString("保存供应商失败。",
                                                    "SupplierSavePlugin_0", "bd-master-opplugin")));
                }
                // 清理缓存
                MasterClearDataEntityCacheUtil.clearDataEntityCache(dataEntity, "t_bd_supplierlinkman");
                // Runs for every supplier whatever the group-standard outcome, like the cache
                // clearing just above it.
                flag = MasterDataHelper.checkMasterId(dataEntity, flag);
            }
            // The collected detail ids are deleted before the new detail rows are saved.
            if (deleteIds.size() > 0) {
                // 删除标准下的所有组织
                DeleteServiceHelper.delete("bd_suppliergroupdetail",
                        new QFilter[] { new QFilter("id", "in", deleteIds) });
            }

            if (entityGroupDetails.size() > 0) {
                // 存储标准下新组织的数据
                SaveServiceHelper.save(entityGroupDetails.toArray(new DynamicObject[0]));
            }
            // The operation's data entities become successObjs, so later handlers see only the
            // suppliers setGroupDetail added to that list.
            e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
            // The re-save covers only the replaced set from the line above, not suppliers left out
            // of successObjs.
            if (flag) {
                SaveServiceHelper.save(e.getDataEntities());
            }
        }

    }

    /**
     * Runs at the end of the transaction and passes each supplier's internal company id to
     * updateInternalCompany for t_bd_supplier_b in a single call.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 更新主数据表的自有企业字段
        DynamicObject[] entities = e.getDataEntities();
        if (entities == null || entities.length == 0) {
            return;
        }
        // Each parameter row is [internal company id, supplier id]; for example, a supplier with
        // id 100 and no internal company gives [0, 100], so 0 marks the absence of an internal
        // company.
        List<Object[]> paramList = new ArrayList<>(16);
        for (DynamicObject entity : entities) {
            Object[] param = new Object[2];
            if (entity.getDynamicObject("internal_company") != null) {
                param[0] = entity.getDynamicObject("internal_company").getPkValue();
            } else {
                param[0] = 0;
            }
            param[1] = entity.get("id");
            paramList.add(param);
        }
        MasterDataHelper.updateInternalCompany(TARGET_TABLE_NAME, paramList);
    }
}
