/*
 * Supplier master-data list plugin that responds to toolbar clicks, finished operations, the
 * business-partner picker closing, and export queries. The batch-group button validates the
 * selected suppliers and opens a group-tree dialog. A successful changebizpartner operation
 * validates the selection and opens a business-partner F7 with callback id "bd_bizpartner".
 * closedCallBack then reads the list's current selection again, asks an extension plugin, or this
 * class's own checkSrmDataReference, which suppliers may change, and updates only those. Both
 * flows compare the rows' create organization with the business organization cached in the page
 * cache under "createOrg". afterQueryOfExport fills group-standard values into the rows before
 * they are exported.
 */
package kd.bd.master.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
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
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.bd.basedata.service.SuppChangeBizpartnerService;

/**
 * SupplierDataListPlugin
 * 供应商主数据列表插件类
 *
 */
@SdkDeprecated
public class SupplierDataListPlugin extends MasterDataListBaseFormPlugin implements SuppChangeBizpartnerService {


    private static final Log log = LogFactory.getLog(SupplierDataListPlugin.class);
    /**
     * This is the operation key whose successful run opens the supplier group import page.
     */
    private static final String IMPORTDATAGROUP = "importdatagroup";
    /**
     * afterQueryOfExport uses this one helper instance both for the single getGroupStand call and
     * for the per-row setExportGroupStand calls that follow it.
     */
    private GroupstandardQueryHelper groupstandardQueryHelper = new GroupstandardQueryHelper();
    //修改商务伙伴的服务类
    private BizpartnerHelper bizpartnerHelper = new BizpartnerHelper();
    /**
     * 修改商务伙伴校验的扩展点
     */
    private static final String SYS_BASEDATA_UPDATEBIZPARTNRT_CHECK = "SYS_BASEDATA_UPDATEBIZPARTNRT_CHECK";


    @Override
    protected String getType() {
        // This is the entity number the base list plugin works with, the same "bd_supplier" that
        // is hard-coded in the queries below.
        return "bd_supplier";
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemkey = evt.getItemKey();

        // The selection is read from the list control itself, because the click event does not
        // carry it.
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        String entity = "bd_supplier";

        // The key is lower-cased with Locale.ENGLISH so matching does not depend on case or on the
        // server locale. Only the batch-group button is handled here; all other keys are left to
        // super.itemClick.
        switch (itemkey.toLowerCase(Locale.ENGLISH)) {
            case "btn_batchgroup":
                addGroup(rows, entity);
                break;
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate oper = (FormOperate) afterDoOperationEventArgs.getSource();
        // The operation's own selected rows are used here, whereas closedCallBack later reads the
        // list control's selection.
        ListSelectedRowCollection rows = oper.getListSelectedData();
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        String entity = listShowParameter.getBillFormId();
        // 修改供应商商务伙伴操作
        if ("changebizpartner".equals(afterDoOperationEventArgs.getOperateKey()) &&
                afterDoOperationEventArgs.getOperationResult().isSuccess()){
            // The changebizpartner operation only opens the flow; the partner itself is changed in
            // closedCallBack after the user picks one.
            log.info("open changeBizPartner, selected record num: " + rows.size());
            changeBizPartner(rows);
        }else if (afterDoOperationEventArgs.getOperateKey().equals("batchupdate")
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // The try-with-resources closes the trace span once the batch-update form has been
            // requested.
            try (TraceSpan traceSpan = Tracer.create("SupplierDataListPlugin", "afterDoOperation:BatchUpdFieldHelper.showBatchUpdForm")) {
                log.info("open BatchUpdForm, entity number: " + entity + ", selected record num: " + rows.size());
                BatchUpdFieldHelper.showBatchUpdForm(getView(), this.getPageCache(), entity, rows);
            }
        }else if (afterDoOperationEventArgs.getOperateKey().equals(IMPORTDATAGROUP)
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            showGroup();
        }
    }

    /**
     * 打开供应商分组的导入页面
     */
    private void showGroup() {
        // The import start form is opened modally with BillFormId set to bd_suppliergroup, so the
        // import targets supplier groups rather than suppliers.
        FormShowParameter paramGroups = new FormShowParameter();
        paramGroups.getOpenStyle().setShowType(ShowType.Modal);
        paramGroups.setFormId("bos_importstart");
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("BillFormId", "bd_suppliergroup");
        paramGroups.setCustomParams(customParam);
        getView().showForm(paramGroups);
    }

    /**
     * 分配分组分类
     */
    private void addGroup(ListSelectedRowCollection rows, String entity) {
        // With no rows selected, the user gets a tip and no dialog opens.
        if (rows.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SupplierDataListPlugin_0", "bd-master-formplugin", new Object[0]));

            return;
        }
        // The cast assumes each selected row's primary key is a Long; the set removes duplicate
        // ids.
        Set<Long> ids = new HashSet<>(rows.size());
        for (ListSelectedRow row : rows) {
            ids.add((Long) row.getPrimaryKeyValue());
        }

        // Only the createorg field is loaded, keyed by supplier id, to compare the rows'
        // organizations.
        Map<Object, DynamicObject> dataFromCache = BusinessDataServiceHelper.loadFromCache("bd_supplier", "createorg", new QFilter[]{new QFilter("id", "in", ids)});
        Set<Long> createorgs = new HashSet<>(dataFromCache.size());
        for (DynamicObject data : dataFromCache.values()) {
            Long createorgId = GroupStandardUtils.getDataByType(data.get("createorg"));
            createorgs.add(createorgId);
        }
        // Rows from two create organizations, for example 100 and 200, give a set of size 2 and
        // stop here. If no rows are found, the set is empty and the check passes.
        if (createorgs.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("所选数据的创建组织必须相同。", "SupplierDataListPlugin_3", "bd-master-formplugin", new Object[0]));
            return;
        }
        String appNumber = this.getView().getFormShowParameter().getAppId();
        // Permission is checked in the cached business organization, not in the rows' create
        // organization. A blank cache value makes Long.parseLong throw.
        if (PermissionServiceHelper.checkPermission( RequestContext.get().getCurrUserId(), "DIM_ORG",
                Long.parseLong(getPageCache().get("createOrg")), appNumber, "bd_supplier",
                "4715a0df000000ac") == 0) {
            //您没有当前业务组织的“修改”权限。
            this.getView().showTipNotification(ResManager.loadKDString("您没有当前业务组织的“修改”权限。", "BASEDATA-E-243838", "bd-master-formplugin", new Object[0]));
            return;
        }
        // The group-tree dialog receives the entity, the supplier ids, the cached organization and
        // the standard currently chosen in the cmbstandardlst field.
        Map<String, Object> params = new HashMap<>();
        params.put("entity", entity);
        params.put("dataIds", ids);
        params.put("createOrg", getPageCache().get("createOrg"));
        params.put("standard", getModel().getValue("cmbstandardlst"));
        this.getView()
                .showForm(FormShowParameterUtil.getDynamicForm("bd_grouptree", params, null, ShowType.Modal, ResManager.loadKDString("供应商分类", "SupplierDataListPlugin_1", "bd-master-formplugin", new Object[0])));
    }

    /**
     * 修改商务伙伴
     */
    private void changeBizPartner(ListSelectedRowCollection rows) {
        // Unlike addGroup, an empty selection returns silently without a tip.
        if (rows.size() <= 0) {
            return;
        }
        List<Long> ids = new ArrayList<>(rows.size());
        for (ListSelectedRow row : rows) {
            ids.add((Long) row.getPrimaryKeyValue());
        }
        Map<Object, DynamicObject> dataFromCache = BusinessDataServiceHelper.loadFromCache("bd_supplier", "createorg", new QFilter[]{new QFilter("id", "in", ids)});
        //创建组织
        Set<Long> createorgs = new HashSet<>(dataFromCache.size());
        for (DynamicObject data : dataFromCache.values()) {
            Long createorgId = GroupStandardUtils.getDataByType(data.get("createorg"));
            createorgs.add(createorgId);
        }
        if (createorgs.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("所选数据的创建组织必须相同。", "SupplierDataListPlugin_3", "bd-master-formplugin", new Object[0]));
            return;
        }
        //业务组织
        String useOrg = getPageCache().get("createOrg");

        //业务组织和创建组织判断
        if (!createorgs.contains(Long.valueOf(useOrg))) {
            // The rows' single create organization must equal the cached business organization.
            // For example, rows all in 100 with a cache value of "100" pass. If no rows load, the
            // set is empty, this tip is shown, and the partner picker never opens.
            this.getView().showTipNotification(ResManager.loadKDString("所选数据的创建组织和业务组织必须相同。", "SupplierDataListPlugin_4", "bd-master-formplugin", new Object[0]));
            return;
        }
        //显示商务伙伴列表
        this.getView().showForm(FormShowParameterUtil.getListShowParameterCcb("bd_bizpartner",
                "bos_listf7", ShowType.Modal, "_toolbar_", new CloseCallBack(this, "bd_bizpartner")));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 供应商修改商务伙伴回调
        if ("bd_bizpartner".equals(closedCallBackEvent.getActionId())) {
            // Null return data means the picker closed without a choice, so nothing changes.
            ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (listSelectedRowCollection == null) {
                return;
            }
            // 选中的商务伙伴
            ListSelectedRow id = listSelectedRowCollection.get(0);
            // Only the first picked partner is used, and a primary key of 0 counts as no choice.
            if ((id == null) || (id.getPrimaryKeyValue().equals(0l))) {
                return;
            }
            // 当前修改商务伙伴的供应商列表
            BillList billList = (BillList) this.getView().getControl("billlistap");
            // The suppliers to change are taken from the list's selection at callback time, not
            // from the rows validated in changeBizPartner.
            ListSelectedRowCollection rows = billList.getSelectedRows();
            if (rows.size() > 0) {
                List<Long> ids = new ArrayList<>(rows.size());
                for (ListSelectedRow row : rows) {
                    // Each id is parsed from the row's string form with Long.valueOf.
                    ids.add(Long.valueOf(row.toString()));
                }

                // Only id and bizpartner are loaded, giving each supplier's current partner for
                // the reference check.
                DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier", "id,bizpartner",
                        new QFilter[]{new QFilter("id", "in", ids)});
                if (suppliers != null && suppliers.length > 0) {
                    // Each supplier id maps to its current partner id, or to 0 when it has no
                    // partner.
                    Map<Long, Long> map = new HashMap<>(suppliers.length);
                    for (DynamicObject sup : suppliers) {
                        DynamicObject bizpartner = sup.getDynamicObject("bizpartner");
                        if (bizpartner != null) {
                            map.put(sup.getLong("id"), bizpartner.getLong("id"));
                        } else {
                            map.put(sup.getLong("id"), 0l);
                        }
                    }
                    //调用协同云接口,判断数据是否可以修改商务伙伴
                    PluginProxy<SuppChangeBizpartnerService> pluginProxy = PluginProxy.create(null, SuppChangeBizpartnerService.class, SYS_BASEDATA_UPDATEBIZPARTNRT_CHECK);
                    // When no plugin is registered at this extension point, this class's own
                    // checkSrmDataReference decides. Otherwise only the first registered plugin is
                    // asked.
                    List<SuppChangeBizpartnerService> list = pluginProxy.getPlugins();

                    Set<Long> changeSuppliers = null;
                    if (list == null || list.size() == 0) {
                        changeSuppliers = checkSrmDataReference(map);
                    } else {
                        SuppChangeBizpartnerService suppChangeBizpartnerServiceCloud = list.get(0);
                        changeSuppliers = suppChangeBizpartnerServiceCloud.checkSrmDataReference(map);
                    }

                    // A null or empty result means no supplier may change, so an error is shown
                    // and no update runs.
                    if (changeSuppliers == null || changeSuppliers.size() == 0) {
                        getView().showErrorNotification(ResManager.loadKDString("全部商务伙伴修改失败，原商务伙伴被供应商协同云引用不允许修改；请联系IT运维人员使用工具修复数据后再修改；工具路径：开发服务云>开发平台>供应商协同云>基础资料>修复工具>商务伙伴检查及修复。",
                                "SupplierDataListPlugin_7", "bd-master-formplugin", new Object[0]));
                        return;
                    }
                    try {
                        // Only the permitted suppliers are updated to the picked partner, whose id
                        // is parsed from the picked row's string form.
                        bizpartnerHelper.updateSupplierBizPartner(changeSuppliers.stream().collect(Collectors.toList()), Long.valueOf(id.toString()));
                        // If 5 rows are selected and 3 are permitted, the sizes differ and the
                        // partial-failure text is shown. That text goes through a success
                        // notification because the 3 updates did run.
                        if (rows.size() != changeSuppliers.size()) {
                            //部分商务伙伴修改失败
                            getView().showSuccessNotification(ResManager.loadKDString("部分商务伙伴修改失败，原商务伙伴被供应商协同云引用不允许修改；请联系IT运维人员使用工具修复数据后再修改；工具路径：开发服务云>开发平台>供应商协同云>基础资料>修复工具>商务伙伴检查及修复。",

                                    "SupplierDataListPlugin_8", "bd-master-formplugin", new Object[0]));
                        } else {
                            this.getView().showSuccessNotification(ResManager.loadKDString("供应商修改商务伙伴成功。", "SupplierDataListPlugin_6", "bd-master-formplugin", new Object[0]));
                        }
                    }catch (Exception e){
                        // Any failure in the update is shown as an error notification with its
                        // message and is not rethrown.
                        getView().showErrorNotification(e.getMessage());
                    }
                }
            }
        }
    }
    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);
        DynamicObject[] queryValues = e.getQueryValues();

        // The rows are collected into a list so they can be written back as a new array after
        // enrichment.
        List<DynamicObject> datas = new ArrayList<>(queryValues.length);
        Set<Long> ids = new HashSet<>(queryValues.length);
        DynamicObjectType dynamicObjectType = null;
        DynamicObjectType groupstandardType = null;
        // The first row supplies the entity type. The entry type is read from the first row once
        // that type is known to have an entry_groupstandard property.
        for (DynamicObject row : queryValues) {
            ids.add(row.getLong("id"));
            if (dynamicObjectType == null) {
                dynamicObjectType = row.getDynamicObjectType();
            }
            if (groupstandardType == null && dynamicObjectType.getProperty("entry_groupstandard") != null) {
                groupstandardType = row.getDynamicObjectCollection("entry_groupstandard").getDynamicObjectType();
            }
        }

        // Group-standard values are filled in only when the row type has entry_groupstandard. An
        // empty query leaves the type null, and the export rows are left as they are.
        if (dynamicObjectType != null && dynamicObjectType.getProperties().containsKey("entry_groupstandard")) {
            // Group-standard data is loaded once for all collected ids before the per-row step
            // below.
            groupstandardQueryHelper.getGroupStand("bd_supplier",queryValues,dynamicObjectType,groupstandardType,ids);
            for (DynamicObject supplier : queryValues) {
                //设置导出的分类标准
                groupstandardQueryHelper.setExportGroupStand(dynamicObjectType,supplier);
                datas.add(supplier);
            }
            // The export receives the same rows in the same order, now with their group-standard
            // values set.
            e.setQueryValues(datas.toArray(new DynamicObject[0]));
        }
    }
}
