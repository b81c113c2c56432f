/*
 * Adds three actions to the bd_customer list: batch assignment of customers to groups, changing
 * their business partner, and filling group-standard entries into exported rows. The batch-group
 * toolbar item and the changebizpartner operation both require every selected row to share one
 * creating organization, which is read back from cache. The group action then checks permission
 * and opens bd_grouptree. The partner action opens a bd_bizpartner picker, and the chosen partner
 * comes back through closedCallBack. The batchupdate operation opens the batch update form, and
 * several steps read the current organization id from the page-cache key createOrg.
 */
package kd.bd.master.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bd.master.helper.BatchUpdFieldHelper;
import kd.bd.master.helper.BizpartnerHelper;
import kd.bd.master.helper.GroupstandardQueryHelper;
import kd.bd.master.util.FormShowParameterUtil;
import kd.bd.master.util.GroupStandardUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 列表业务数据-客户
 */
public class CustomerDataListPlugin extends MasterDataListBaseFormPlugin {

    /**
     * 日志
     */
    private static final Log log = LogFactory.getLog(CustomerDataListPlugin.class);

    /**
     * Loads group-standard data for exported rows and writes it onto each row; afterQueryOfExport
     * is its only user here.
     */
    private GroupstandardQueryHelper groupstandardQueryHelper = new GroupstandardQueryHelper();
    /**
     * 业务伙伴
     */
    private BizpartnerHelper bizpartnerHelper = new BizpartnerHelper();

    /**
     * Entity number this plugin gives to its base list plugin.
     */
    @Override
    protected String getType() {
        return "bd_customer";
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemkey = evt.getItemKey();
        // The list control is read on every click, so the handler receives the selection as it is
        // at that moment.
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        String entity = "bd_customer";
        // Item keys are compared in lower case with the English locale, so btn_batchgroup matches
        // in any casing; every other item gets only the base handling.
        switch (itemkey.toLowerCase(Locale.ENGLISH)) {
            // 批量分配分组
            case "btn_batchgroup":
                addGroup(rows, entity);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The selected rows come from the operation itself, not from the list control.
        FormOperate oper = (FormOperate) afterDoOperationEventArgs.getSource();
        ListSelectedRowCollection rows = oper.getListSelectedData();
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // The bill form id of the list being shown is what batchupdate passes on as the entity
        // number.
        String entity = listShowParameter.getBillFormId();
        // Both branches act only after a successful operation, so a failed changebizpartner or
        // batchupdate opens nothing.
        if ("changebizpartner".equals(afterDoOperationEventArgs.getOperateKey())
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            log.info("open changeBizPartner, selected record num: " + rows.size());
            changeBizPartner(rows);
        } else if (afterDoOperationEventArgs.getOperateKey().equals("batchupdate")
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // The span wraps opening the form so that it is traced, and try-with-resources closes
            // the span even if showBatchUpdForm throws.
            try (TraceSpan span = Tracer.create("CustomerDataListPlugin", "afterDoOperation:BatchUpdFieldHelper.showBatchUpdForm")) {
                log.info("open BatchUpdForm, entity number: " + entity + ", selected record num: " + rows.size());
                BatchUpdFieldHelper.showBatchUpdForm(this.getView(), getPageCache(), entity, rows);
            }
        }
    }

    // 添加分配分组
    private void addGroup(ListSelectedRowCollection rows, String entity) {

        // With no selection, a tip is shown and nothing is loaded.
        if (rows.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "CustomerDataListPlugin_0", "bd-master-formplugin"));
            return;
        }
        // Ids are gathered into a set, so duplicates collapse; each primary key is cast to Long.
        Set<Long> ids = new HashSet<>(rows.size());
        for (ListSelectedRow row : rows) {
            // 收集所选数据id
            ids.add((Long) row.getPrimaryKeyValue());
        }

        // Only the createorg field of the selected customers is loaded, through the cache helper.
        Map<Object, DynamicObject> dataFromCache = BusinessDataServiceHelper.loadFromCache("bd_customer",
            "createorg", new QFilter[] {new QFilter("id", "in", ids)});
        Set<Long> createorgs = new HashSet<>(dataFromCache.size());
        for (DynamicObject data : dataFromCache.values()) {
            // Each createorg value is turned into an id by getDataByType, and the set of distinct
            // ids decides the check below.
            Long createorgId = GroupStandardUtils.getDataByType(data.get("createorg"));
            createorgs.add(createorgId);
        }
        // More than one distinct creating organization rejects the whole selection. Example:
        // customers from organizations 1, 1 and 2 give {1, 2} and are refused.
        if (createorgs.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("所选数据的创建组织必须相同。","CustomerDataListPlugin_3",
                    "bd-master-formplugin"));
            return;
        }

        String appNumber = this.getView().getFormShowParameter().getAppId();
        // Permission is checked against the organization id held in the page cache under
        // createOrg, not against the rows' creating organization. A result of 0 is treated as
        // lacking edit permission and stops here.
        if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG",
                Long.parseLong(this.getPageCache().get("createOrg")), appNumber, "bd_customer",
                "4715a0df000000ac") == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("您没有当前业务组织的“修改”权限。", "BASEDATA-E-701611",
                            "bd-master-formplugin"));
            return;
        }
        // The modal bd_grouptree form receives the entity, the selected ids, the cached
        // organization id and the current cmbstandardlst value as its parameters.
        Map<String, Object> params = new HashMap<>();
        params.put("entity", entity);
        params.put("dataIds", ids);
        params.put("createOrg", this.getPageCache().get("createOrg"));
        params.put("standard", this.getModel().getValue("cmbstandardlst"));
        this.getView().showForm(
                FormShowParameterUtil.getDynamicForm("bd_grouptree", params, null, ShowType.Modal,
                        ResManager.loadKDString("客户分类","CustomerDataListPlugin_1", "bd-master-formplugin")));
    }

    // 变更业务伙伴
    private void changeBizPartner(ListSelectedRowCollection rows) {

        // An empty selection returns without a tip, unlike addGroup.
        if (rows.size() <= 0) {
            return;
        }
        List<Long> ids = new ArrayList<>(rows.size());
        for (ListSelectedRow row : rows) {
            ids.add((Long) row.getPrimaryKeyValue());
        }
        Map<Object, DynamicObject> dataFromCache = BusinessDataServiceHelper.loadFromCache("bd_customer",
            "createorg", new QFilter[] {new QFilter("id", "in", ids)});
        Set<Long> createorgs = new HashSet<>(dataFromCache.size());
        for (DynamicObject data : dataFromCache.values()) {
            Long createorgId = GroupStandardUtils.getDataByType(data.get("createorg"));
            createorgs.add(createorgId);
        }
        // This is the same single-creating-organization rule as in addGroup.
        if (createorgs.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("所选数据的创建组织必须相同。","CustomerDataListPlugin_3", "bd-master-formplugin"));
            return;
        }
        String useOrg = this.getPageCache().get("createOrg");
        // The one creating organization must also equal the page-cached organization, so rows from
        // organization 5 are refused while the cache holds 7. If no rows load, the set is empty
        // and the selection is refused as well.
        if (!createorgs.contains(Long.valueOf(useOrg))) {
            this.getView().showTipNotification(ResManager.loadKDString("所选数据的创建组织和业务组织必须相同。",
                    "CustomerDataListPlugin_4", "bd-master-formplugin"));
            return;
        }
        // 打开商务伙伴选择列表
        this.getView()
                .showForm(FormShowParameterUtil.getListShowParameterCcb("bd_bizpartner", "bos_listf7", ShowType.Modal, "_toolbar_",
                        new CloseCallBack(this, "bd_bizpartner")));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 变更业务伙伴
        if ("bd_bizpartner".equals(closedCallBackEvent.getActionId())) {
            // The return data is the picker's selection; closing the picker without choosing gives
            // null and changes nothing.
            ListSelectedRowCollection listSelectedRowCollection =
                    (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (listSelectedRowCollection == null) {
                return;
            }
            // Only the first chosen partner is used, and a null row or a primary key of 0 counts
            // as no choice.
            ListSelectedRow id = listSelectedRowCollection.get(0);
            if (id == null || id.getPrimaryKeyValue().equals(0L)) {
                return;
            }
            // 调用变更业务伙伴
            BillList billList = (BillList) this.getView().getControl("billlistap");
            // The customers to update are read again from the list's selection when the picker
            // closes, not taken from the rows checked in changeBizPartner.
            ListSelectedRowCollection rows = billList.getSelectedRows();

            if (rows.size() > 0) {
                List<Long> ids = new ArrayList<>(rows.size());
                for (ListSelectedRow row : rows) {
                    ids.add(Long.valueOf(row.toString()));
                }
                // Any exception from the update is shown as an error notification with its message
                // instead of propagating, and the success tip is then not shown.
                try {
                    bizpartnerHelper.updateCustomerBizPartner(ids, Long.valueOf(id.toString()));
                    this.getView().showSuccessNotification(ResManager.loadKDString("修改客户的商务伙伴成功。","CustomerDataListPlugin_6",
                            "bd-master-formplugin"));
                } catch (Exception e) {
                    this.getView().showErrorNotification(e.getMessage());
                }
            }
        }
    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);
        DynamicObject[] queryValues = e.getQueryValues();
        List<DynamicObject> datas = new ArrayList<>(queryValues.length);
        Set<Long> ids = new HashSet<>(queryValues.length);
        DynamicObjectType dynamicObjectType = null;
        DynamicObjectType groupstandardType = null;
        // One pass collects the row ids and takes the row type, and the entry_groupstandard entry
        // type, from the first row that supplies them.
        for (DynamicObject row : queryValues) {
            ids.add(row.getLong("id"));
            if (dynamicObjectType == null) {
                dynamicObjectType = row.getDynamicObjectType();
            }
            if (groupstandardType == null
                    && dynamicObjectType.getProperty("entry_groupstandard") != null) {
                groupstandardType =
                        row.getDynamicObjectCollection("entry_groupstandard").getDynamicObjectType();
            }
        }
        // With no rows, or a row type without entry_groupstandard, the export values stay
        // unchanged.
        if (dynamicObjectType == null
                || !dynamicObjectType.getProperties().containsKey("entry_groupstandard")) {
            return;
        }
        // Group-standard data is loaded once for all exported ids, and then setExportGroupStand
        // fills each row in turn.
        groupstandardQueryHelper.getGroupStand("bd_customer", queryValues, dynamicObjectType, groupstandardType,
                ids);
        for (DynamicObject customer : queryValues) {
            groupstandardQueryHelper.setExportGroupStand(dynamicObjectType, customer);
            datas.add(customer);
        }
        // The rows are handed back as a new array in their original order.
        e.setQueryValues(datas.toArray(new DynamicObject[0]));
    }
}
