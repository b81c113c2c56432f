/*
 * List plugin for the bd_material entity, built on the shared master-data base. It forwards the
 * page-cached createOrg to buildbizinfo and opens the bd_grouptree modal for batch grouping after
 * checking the selection and the user's permission. On export it fills group-standard and unit
 * entries through two helpers and blanks one config value. After a successful batch-update or
 * batch-material operation it opens the matching follow-up form, and when permChangeCallBack
 * closes it clears the selection and refreshes the list.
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
import kd.bd.master.helper.GroupstandardQueryHelper;
import kd.bd.master.helper.MaterialUnitQueryHelper;
import kd.bd.master.util.FormShowParameterUtil;
import kd.bd.master.util.GroupStandardUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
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
 * 物料数据列表插件
 */

public class MaterialDataListPlugin extends MasterDataListBaseFormPlugin {
	private static final Log log = LogFactory.getLog(MaterialDataListPlugin.class);

	/**
	 * The same helper instances serve both the batch load and the per-row set calls in
	 * afterQueryOfExport.
	 */
	private MaterialUnitQueryHelper materialUnitQueryHelper = new MaterialUnitQueryHelper();
	private GroupstandardQueryHelper groupstandardQueryHelper = new GroupstandardQueryHelper();
	public static final String BTN_BATCHMATERIAL = "btn_batchmaterial";
	public static final String OP_BATCHMATERIAL = "batchmaterial";

	@Override
	protected String getType() {
		// Fixing the type means the base class's leaf-group check always queries bd_materialgroup,
		// whatever bill form id the list was opened with.
		return "bd_material";
	}
	
	/**
	 * 操作前处理<br>
	 * 生成业务信息时传入当前业务组织
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// The base handling runs first, so copy, save, submit and new keep their behaviour here.
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if("buildbizinfo".equals(operateKey)){
			String bizOrg = getPageCache().get("createOrg");
			// The value is null when createOrg was never put in the page cache.
			operate.getOption().setVariableValue("createOrg", bizOrg);
		}
	}

	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemkey = evt.getItemKey();
		
		//处理物料的批量分类
		final BillList billList = this.getView().getControl("billlistap");
		// The selection and bill form id are read on every toolbar click, but only btn_batchgroup
		// uses them.
		ListSelectedRowCollection rows = billList.getSelectedRows();
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		String entity = listShowParameter.getBillFormId();
		// Keys are lowercased with the English locale, so "BTN_BATCHGROUP" also reaches addGroup.
		switch (itemkey.toLowerCase(Locale.ENGLISH)) {
		case MasterDataListBaseFormPlugin.BARITEM_BATCHGROUP:
			addGroup(rows,entity);
			break;
		default:
			break;
		}
	}

	/**
	 * 批量物料跳转到申请界面
	 */
	private void batchMaterial() {
		// Opens the bd_applicationmaterials list in a new main tab; afterDoOperation calls this
		// only after a successful batchmaterial operation.
		ListShowParameter lsp = FormShowParameterUtil.getListShowParameter("bd_applicationmaterials",
				"bos_list", ShowType.MainNewTabPage, "_toolbar_");
		this.getView().showForm(lsp);
	}

	private void addGroup(ListSelectedRowCollection rows, String entity) {
		// Checks run in order: empty selection, differing create orgs, then permission; each
		// failure shows a tip and stops before the form opens.
		if(rows.size() <= 0){
			getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002", "MaterialDataListPlugin_0", "bd-master-formplugin", new Object[0]));
			return;
		}
		Map<String ,Object> params = new HashMap<String, Object>(4);
		Set<Long> ids = new HashSet<Long>();
		for (ListSelectedRow row : rows){
			// Each primary key must be a Long, or the cast throws ClassCastException.
			ids.add((Long) row.getPrimaryKeyValue());
		}
		// Only the createorg field is loaded for the selected ids; ids missing from the result add
		// nothing to the org set.
		Map<Object, DynamicObject> dataFromCache = BusinessDataServiceHelper.loadFromCache("bd_material", "createorg", new QFilter[] {new QFilter("id","in",ids)});
		// The set removes duplicates: create orgs 100, 100 and 200 give size 2 and are rejected,
		// while 100, 100 and 100 give size 1.
		Set<Long> createorgs = new HashSet<Long>(dataFromCache.size());
		for(DynamicObject data : dataFromCache.values()){
			Long createorgId = GroupStandardUtils.getDataByType(data.get("createorg"));
			createorgs.add(createorgId);
		}
		//选择物料创建组织不能存在多个
    		if(createorgs.size() > 1){
    			getView().showTipNotification(ResManager.loadKDString("\u6240\u9009\u6570\u636e\u7684\u521b\u5efa\u7ec4\u7ec7\u5fc5\u987b\u76f8\u540c\u3002", "MaterialDataListPlugin_3", "bd-master-formplugin", new Object[0]));
    			return;
    		}

		//按当前业务组织做权限校验
		String useOrg = getPageCache().get("createOrg");
		String appNumber = getView().getFormShowParameter().getAppId();
        // Permission is checked against the page-cached business org, not the rows' create org;
        // Long.parseLong throws if that value is missing or not numeric, and a result of 0 stops
        // here.
        int checkPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG", Long.parseLong(useOrg), appNumber, "bd_material", "4715a0df000000ac");
        if(checkPermission == 0){
            this.getView().showTipNotification(ResManager.loadKDString("\u60a8\u6ca1\u6709\u5f53\u524d\u4e1a\u52a1\u7ec4\u7ec7\u7684\u201c\u4fee\u6539\u201d\u6743\u9650\u3002", "BASEDATA-E-034051", "bd-master-formplugin", new Object[0]));
            return;
        }

		params.put("entity",entity);
		params.put("dataIds",ids);
		params.put("createOrg", useOrg);
		// The group standard currently chosen in cmbstandardlst goes to bd_grouptree along with
		// the entity, ids and org.
		params.put("standard",this.getModel().getValue("cmbstandardlst"));
		showDynamicForm("bd_grouptree", params, null, ShowType.Modal);
	}

	private void showDynamicForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack,
								 ShowType showType) {
		FormShowParameter fsp = new FormShowParameter();
		fsp.getOpenStyle().setShowType(showType);
		// 标准单据的标识
		fsp.setFormId(formId);
		fsp.setCaption(ResManager.loadKDString("\u7269\u6599\u5206\u7c7b", "MaterialDataListPlugin_5", "bd-master-formplugin", new Object[0]));
		// Null params or a null callback are skipped, leaving the parameter's defaults; the
		// caption is always the same resource string.
		if (params != null) {
			fsp.setCustomParams(params);
		}
		if (closeCallBack != null)
			fsp.setCloseCallBack(closeCallBack);
		this.getView().showForm(fsp);
	}


	/**
	 * 权限变更回调：清除列表选择并刷新
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String callBackId = closedCallBackEvent.getActionId();
		if ("permChangeCallBack".equals(callBackId)) {
			BillList billList = (BillList) this.getControl("billlistap");
			// The selection is cleared before the refresh, so the reloaded list starts with
			// nothing selected.
			billList.clearSelection();
			billList.refresh();
		}
	}

	@Override
	public void afterQueryOfExport(AfterQueryOfExportEvent e) {
		super.afterQueryOfExport(e);
		DynamicObject[] queryValues = e.getQueryValues();

		List<DynamicObject> materials = new ArrayList<DynamicObject>(queryValues.length);
		DynamicObjectType materialType = null;
		Set<Long> materialIds = new HashSet<Long>(queryValues.length);
		DynamicObjectType groupstandardType = null;
		DynamicObjectType measureunitType = null;
		// The first row fixes materialType, and each entry type comes from the first row whose
		// type has the matching entry property, so all rows are taken to share one type.
		for (DynamicObject row : queryValues) {
			materialIds.add(row.getLong("id"));
			if(materialType == null){
				materialType = row.getDynamicObjectType();
			}

			if(groupstandardType == null && materialType.getProperty("entry_groupstandard") != null) {
				DynamicObjectCollection dynamicObjectCollection = row.getDynamicObjectCollection("entry_groupstandard");
				groupstandardType = dynamicObjectCollection.getDynamicObjectType();
			}

			if(measureunitType == null && materialType.getProperty("entryentity") != null) {
				DynamicObjectCollection measureunitCollections = row.getDynamicObjectCollection("entryentity");
				measureunitType = measureunitCollections.getDynamicObjectType();
			}
		}
		boolean hasGroupKey = materialType != null && materialType.getProperties().containsKey("entry_groupstandard");
		boolean hasUnitKey = materialType != null && materialType.getProperties().containsKey("entryentity");
		// An empty query leaves materialType null, so the export rows come back unchanged, as they
		// also do when neither entry exists.
		if(materialType == null || (!hasGroupKey && !hasUnitKey)){
			return;
		}

		if (hasGroupKey){
			groupstandardQueryHelper.getGroupStand("bd_material", queryValues, materialType, groupstandardType, materialIds);
		}
		//基本单位
		if (hasUnitKey){
			materialUnitQueryHelper.getMaterialUnit("bd_material", queryValues, materialType, measureunitType, materialIds);
		}

		// Each row goes to both setters whichever entries exist, and measureunitType may still be
		// null here.
		for (DynamicObject dynamicObject : queryValues) {

			groupstandardQueryHelper.setExportGroupStand(materialType, dynamicObject);
			materialUnitQueryHelper.setExportMaterialUnit(materialType, measureunitType, dynamicObject);
			//配置属性值为1时导出为空白
			if (materialType != null && materialType.getProperty("configproperties") != null && "1".equals(dynamicObject.getString("configproperties"))) {
				// A single space is written, not an empty string.
				dynamicObject.set("configproperties", " ");
			}
			materials.add(dynamicObject);
		}
		//动态对象改变设置的操作
			e.setQueryValues(materials.toArray(new DynamicObject[0]));



	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		FormOperate oper = (FormOperate)afterDoOperationEventArgs.getSource();
		ListSelectedRowCollection rows = oper.getListSelectedData();
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		String entity = listShowParameter.getBillFormId();
		// Both follow-up forms open only when the operation result reports success; the selected
		// rows come from the operation, not from the list control.
		if (afterDoOperationEventArgs.getOperateKey().equals(MasterDataListBaseFormPlugin.OP_BATCHUPDATE) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {//批量修改字段操作执行完成后，弹出单据体批量修改字段页面
			try (TraceSpan span = Tracer.create("MaterialDataListPlugin", "afterDoOperation:BatchUpdFieldHelper.showBatchUpdForm")) {
				log.info("open BatchUpdForm, entity number: " + entity + ", selected record num: " + rows.size());
				BatchUpdFieldHelper.showBatchUpdForm(this.getView(), getPageCache(), entity, rows);
			}
		} else if (afterDoOperationEventArgs.getOperateKey().equals(MaterialDataListPlugin.OP_BATCHMATERIAL)
				&& afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.batchMaterial();
        }


	}

}
