/*
 * Customer save-operation plugin whose hooks run across the phases of one save. onPreparePropertys
 * asks for the fields later steps read, and onAddValidators adds CustomerSaveValidator.
 * beginOperationTransaction fills required fields and status, sorts records by whether they
 * already link a business partner, and saves partners when that linkage is enabled.
 * afterExecuteOperationTransaction writes or deletes group-standard detail rows and narrows the
 * entity list to the records setGroupDetail kept. endOperationTransaction writes each customer's
 * internal company id to t_bd_customer_b. The begin and after phases share state through the
 * parameter map of operationContext.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.helper.BizInfoHelper;
import kd.bd.master.helper.BizpartnerHelper;
import kd.bd.master.helper.CustomerServiceHelper;
import kd.bd.master.helper.GroupStandardHelper;
import kd.bd.master.helper.MasterDataHelper;
import kd.bd.master.util.MasterClearDataEntityCacheUtil;
import kd.bd.master.util.MasterDataUtil;
import kd.bd.master.validator.CustomerSaveValidator;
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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 客户保存
 */
@SdkDeprecated
public class CustomerSavePlugin extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(CustomerSavePlugin.class);

    /**
     * Instance helper, used only for getGroupOrg in afterExecuteOperationTransaction.
     */
    private GroupStandardHelper groupStandardHelper = new GroupStandardHelper();

    /**
     * Table that endOperationTransaction updates with pairs of internal company id and customer
     * id.
     */
    private static final String TARGET_TABLE_NAME = "t_bd_customer_b";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields read in later phases, such as bizpartner, group and internal_company, are
        // requested here so they are loaded on the data entities.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("isdefault_linkman");
        e.getFieldKeys().add("isdefault_bank");
        e.getFieldKeys().add("bankaccount");

        /*客户相关特性字段 */
        e.getFieldKeys().add("bizfunction");
        e.getFieldKeys().add("type");
        e.getFieldKeys().add("simplepinyin");
        e.getFieldKeys().add("idno");
        e.getFieldKeys().add("group");
        e.getFieldKeys().add("bizpartner");
        e.getFieldKeys().add("invoicecustomerid");
        e.getFieldKeys().add("delivercustomerid");
        e.getFieldKeys().add("paymentcustomerid");
        e.getFieldKeys().add("entry_address");
        e.getFieldKeys().add("entry_groupstandard");
        e.getFieldKeys().add("invalid");
        e.getFieldKeys().add("deleteidentity");
        e.getFieldKeys().add("associatedaddress");
        e.getFieldKeys().add("simplename");
        e.getFieldKeys().add("country");
        e.getFieldKeys().add("bizpartner_address");
        e.getFieldKeys().add("linkman");
        e.getFieldKeys().add("bizpartner_phone");
        e.getFieldKeys().add("bizpartner_fax");
        e.getFieldKeys().add("societycreditcode");
        e.getFieldKeys().add("tx_register_no");
        /** 企业信息字段 **/
        e.getFieldKeys().add("artificialperson");
        e.getFieldKeys().add("internal_company");
        e.getFieldKeys().add("picturefield");
        e.getFieldKeys().add("regcapital");
        e.getFieldKeys().add("establishdate");
        e.getFieldKeys().add("businessterm");
        e.getFieldKeys().add("businessscope");
        e.getFieldKeys().add("postal_code");
        e.getFieldKeys().add("admindivision");
        e.getFieldKeys().add("url");
        e.getFieldKeys().add("iban");
        e.getFieldKeys().add("creator");
        //客户状态
        e.getFieldKeys().add("customerstatus");
        //纳税地
        e.getFieldKeys().add("taxregistplace");
        //税件信息
        e.getFieldKeys().add("entry_tax");
        //邓白迪
        e.getFieldKeys().add("duns");
        //注册资本原币
        e.getFieldKeys().add("curegcapital");
        //是否内部公司
        e.getFieldKeys().add("chkisinternalcompany");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        try (TraceSpan span = Tracer.create("CustomerSavePlugin", "validator: CustomerSaveValidator")) {
            e.addValidator(new CustomerSaveValidator());
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Logs the record count, or "null" when the framework passed no entity array.
        String msg = e.getDataEntities() == null ? "null" : String.valueOf(e.getDataEntities().length);
        log.info("CustomerSavePlugin.beginOperationTransaction, record num:" + msg);
        try (TraceSpan span = Tracer.create("CustomerSavePlugin", "beginOperationTransaction")) {
            // A new OperationContext replaces the current one. The parameter map filled below by
            // setGroupData is the same map that afterExecuteOperationTransaction reads back
            // through this field.
            operationContext = new OperationContext();
            Map<String, Object> operationParams = this.operationContext.getParameter();
            // Makes sure the map is non-null, so setGroupData can store into it.
            if (operationParams == null) {
                operationParams = new HashMap<>();
                this.operationContext.setParameter(operationParams);
            }

            List<DynamicObject> newBizPartners = new ArrayList<>();
            List<DynamicObject> oldBizPartners = new ArrayList<>();

            for (DynamicObject data : e.getDataEntities()) {
                // This record's primary key goes to both setGroupData and
                // setCustomerRequiredFields.
                String customerId = MasterDataHelper.getDataPk(data);

                // 导入时覆盖分组档案
                GroupStandardHelper.setGroupData(operationParams, data, customerId, e.getOperationKey());
                // 必填字段设值
                MasterDataHelper.setPublicRequiredFields(data);
                CustomerServiceHelper.setCustomerRequiredFields(data, customerId);
                // 设置数据状态
                MasterDataHelper.setDataStatus(data, getOption());
                // Customers with no bizpartner reference go to newBizPartners and the rest to
                // oldBizPartners. The lists are used only if partner linkage is enabled.
                if (data.get("bizpartner") == null) {
                    newBizPartners.add(data);  // 新增客户还未关联商务伙伴
                } else {
                    oldBizPartners.add(data);
                }
            }
            // 联动新增\修改商务伙伴
            if (BizpartnerHelper.isEnablepartner()) {
                try {
                    log.info("newBizPartners:" + newBizPartners.size() + " oldBizPartners" + oldBizPartners.size());
                    BizpartnerHelper.saveBizPartner(newBizPartners, oldBizPartners);
                } catch (Exception ex) {
                    // Any exception from saving partners cancels the operation. It is rethrown as
                    // a KDBizException with a localized prefix plus the cause message, or just the
                    // prefix when that message is null.
                    e.setCancelOperation(true);
                    String beforeMsg = ResManager.loadKDString("商务伙伴保存失败：", "BASEDATA-W-373526", "bd-master-opplugin", new Object[0]);
                    String detailMessage = ex.getMessage() != null ? ex.getMessage() : "";
                    throw new KDBizException(beforeMsg + detailMessage);
                }
            }
            // Optional business-info sync over every record in the operation, reporting into
            // this.operationResult.
            if (BizInfoHelper.isEnableSyncBizInfo()) {
                BizInfoHelper.updateBizInfoByNameAndType(e.getDataEntities(), this.operationResult);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        try (TraceSpan span = Tracer.create("CustomerSavePlugin", "afterExecuteOperationTransaction")) {
            // A null or empty entity list leaves the group details and the entity list untouched.
            if (e.getDataEntities() == null || e.getDataEntities().length <= 0) {
                return;
            }
            Map<String, Object> parameter = this.operationContext.getParameter();
            try (TraceSpan getGroupOrgSpan = Tracer.create("MaterialSavePlugin", "getGroupOrg")) {
                // getGroupOrg reads the shared parameter map filled in beginOperationTransaction,
                // with bd_customergroup as the group entity.
                this.groupStandardHelper.getGroupOrg(parameter, e.getDataEntities(), "bd_customergroup");
            }
            List<DynamicObject> successObjs = new ArrayList<>();
            List<DynamicObject> entityGroupDetails = new ArrayList<>();
            Set<Long> deleteIds = new HashSet<>();
            // checkMasterId gets the previous value and its return replaces it, so the value after
            // the loop is whatever the last record's call returned.
            boolean isMasterId = false; // 白名单否
            // Existing group detail rows are read once for the whole batch and passed to every
            // setGroupDetail call.
            Map<String, Map<Object, DynamicObject>> grpDetailFromDB = GroupStandardHelper.queryGrpDetailByMasterId(e, parameter);
            for (DynamicObject dataEntity : e.getDataEntities()) {
                // setGroupDetail fills successObjs, entityGroupDetails and deleteIds. A
                // KDBizException for one record becomes an error entry on operationResult, and the
                // loop goes on. Cache clearing and checkMasterId still run for that record.
                try {
                    GroupStandardHelper.setGroupDetail("bd_customer", parameter, successObjs, entityGroupDetails, deleteIds, dataEntity, e.getOperationKey(), grpDetailFromDB);
                } catch (KDBizException exp) {
                    // 获取任意编码下的编号
                    this.operationResult.addErrorInfo(MasterDataUtil.buildErrMessage(dataEntity, exp, ResManager.loadKDString("保存客户失败。", "CustomerSavePlugin_0", "bd-master-opplugin", new Object[0])));
                }
                // 清理联系人缓存
                MasterClearDataEntityCacheUtil.clearDataEntityCache(dataEntity, "t_bd_customerlinkman");
                // 检查Id自增步伐
                isMasterId = MasterDataHelper.checkMasterId(dataEntity, isMasterId);
            }
            // Stale detail rows are deleted before the new ones are saved.
            if (deleteIds.size() > 0) {
                DeleteServiceHelper.delete("bd_customergroupdetail", new QFilter[]{new QFilter("id", "in", deleteIds)});
            }
            if (entityGroupDetails.size() > 0) {
                SaveServiceHelper.save(entityGroupDetails.toArray(new DynamicObject[0]));
            }
            // 开启了数据白名单的修改内码自增的情况
            e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
            // The entity list was just replaced with successObjs, so when the flag is set only
            // those records are saved again.
            if (isMasterId) {
                SaveServiceHelper.save(e.getDataEntities());
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // Runs after the parent's handling; a null or empty list skips the table update.
        if (entities == null || entities.length == 0) {
            return;
        }
        List<Object[]> paramList = new ArrayList<>(16);
        for (DynamicObject entity : entities) {
            // Each pair is the internal company pk, or 0 when none is set, then the customer id.
            // For example, customer 1001 with no internal company gives [0, 1001].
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
