/*
 * Shared base for master-data list plugins. Before operations it caches the first selected row's
 * key on copy, turns the page-cached "change" flag into a "change" option variable on save and
 * submit, and can block "new" under a non-leaf group when MasterDataHelper enables that check.
 * When a bill form opens it passes the focused tree node as "selGroup". For new-model entities it
 * builds or updates the list data provider, with an org taken from the lookup parameter or from
 * the page-cached createOrg. Subclasses override getType to fix the entity used for the group
 * lookup.
 */
package kd.bd.master.list;

import kd.bd.master.helper.MasterDataHelper;
import kd.bos.bd.provider.BaseDataListProvider;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 用于处理主数据列表界面公共业务，包括：<br>
 * 处理树列表工具栏“新建”按钮打开主数据表单的分组参数<br>
 * 复制时缓存所选数据的id<br>
 * 创建主数据列表数据提供者
 *
 */
@SdkDeprecated
public abstract class MasterDataListBaseFormPlugin extends AbstractListPlugin {

	private static final String CACHEPARAM_COPYMATID = "copyMatId";//缓存为复制过来的物料列表Id
	public static final String BARITEM_BATCHGROUP = "btn_batchgroup"; // 批量设置分组标识
	public static final String BARITEM_BATCHUPDATE = "bar_batchupdate"; //批量修改字段按钮
	public static final String OP_BATCHUPDATE = "batchupdate"; //批量修改字段操作标识
	public static final String BAR_INDIVIDUATION = "bar_individuation"; //个性化按钮Key
	/**
	 * Page-cache key for the business org, which beforeCreateListDataProvider parses into the
	 * provider's org id when the list is not a lookup.
	 */
	public static final String PRO_CREATEORG = "createOrg";
	/**
	 * 切换业务伙伴
	 */
	public static final String BAR_CHANGEBIZPATNER = "bar_changebizpatner";
	public static final String PROP_SUPPLIER = "supplier";
	public static final String PROP_CUSTOMER = "customer";
	public static final String PROP_MATERIAL = "material";

	/**
	 * 1、公共按钮操作前处理<br>
	 * 目前仅有“复制”、保存、提交、新建按钮
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if ("copy".equals(operateKey)) {// 复制操作
			BillList billList = this.getView().getControl("billlistap");
			ListSelectedRowCollection rows = billList.getSelectedRows();
			if (rows != null && rows.size() > 0) {
				// Only the first selected primary key is cached, so other selected rows are
				// ignored; an empty selection leaves any earlier cached value in place.
				String dataId = rows.getPrimaryKeyValues()[0].toString();
				getPageCache().put(CACHEPARAM_COPYMATID, dataId);
			}

		} else if (operateKey.equals("submit") || "save".equals(operateKey)) {
			String param = getPageCache().get("change");
			// Boolean.parseBoolean accepts only "true", ignoring case, so a cached "TRUE" gives
			// "true", while a missing value or "yes" gives "false".
			if (!StringUtils.isNotEmpty(param) || !Boolean.parseBoolean(param)) {
				operate.getOption().setVariableValue("change", "false");
			} else {
				operate.getOption().setVariableValue("change", "true");
			}
		} else if ("new".equals(operateKey)) {
			//checkgroupLastNew 当前分类是末级维度校验
			checkGroupLastNew(args);
		}
	}

	/**
	 * 检查当前分类不是末级分类,如果禁止在非末级分类下新建,则提示并取消操作.<br>
	 */
	private void checkGroupLastNew(BeforeDoOperationEventArgs args) {
		boolean isGroupLastNew =  new MasterDataHelper().getGroupNew();
		// The check runs only when getGroupNew returns true; otherwise the operation goes ahead
		// unchecked.
		if (isGroupLastNew) {

		} else {
			return;
		}
		TreeView tv = (TreeView) this.getControl("treeview");
		String strFocusNodeId = tv.getTreeState().getFocusNodeId();
		// 未选择节点或选择的是根节点 校验通过
		if(kd.bos.dataentity.utils.StringUtils.isEmpty(strFocusNodeId) || "8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(strFocusNodeId)){
			return;
		}
		// The focus node id must parse as a long; any child group whose parent is that node means
		// the node is not a leaf.
		QFilter[] qFilters = { new QFilter("parent", "=", Long.valueOf(strFocusNodeId)) };
		// The group entity name is the entity type plus "group", so a subclass returning
		// "bd_material" queries "bd_materialgroup".
		boolean exists = QueryServiceHelper.exists(getType() + "group", qFilters);
		if (exists) {
			this.getView().showTipNotification(
					ResManager.loadKDString("\u5f53\u524d\u5206\u7c7b\u4e0d\u662f\u672b\u7ea7\u5206\u7c7b\uff0c\u7981\u6b62\u64cd\u4f5c\u3002", "MasterDataListBaseFormPlugin_0", "bd-master-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		} else {
			return;
		}
	}

	/**
	 * 获取实体类型
	 *
	 * @return
	 */
	protected String getType() {
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		return listShowParameter.getBillFormId();
	}

	/**
	 * 设置导航树分组参数
	 */
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		TreeView tv = (TreeView) this.getControl("treeview");
		String strFocusNodeId = tv.getTreeState().getFocusNodeId();
		// 选择了非根节点时传入分组
		if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(strFocusNodeId) && !"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(strFocusNodeId)) {
			e.getParameter().setCustomParam("selGroup", strFocusNodeId);
		}
	}

	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		String entity = ((AbstractListView)this.getView()).getBillFormId();
		if(kd.bos.dataentity.utils.StringUtils.isBlank(entity)){
			return;
		}
		// The bill form id is mapped to its entity type id, and only entities that
		// BaseDataCommonService reports as new model get this provider handling.
		entity = FormMetadataCache.getFormConfig(entity).getEntityTypeId();
		if(kd.bos.dataentity.utils.StringUtils.isBlank(entity) || !BaseDataCommonService.isNewModel(entity)){
			return;
		}
		ListShowParameter parameter =(ListShowParameter) this.getView().getFormShowParameter();
		String orgId;
		if (parameter.isLookUp()) {
			orgId = String.valueOf(parameter.getUseOrgId());
		} else {
			orgId = (String) this.getPageCache().get(PRO_CREATEORG);
		}
		BaseDataListProvider provider = (BaseDataListProvider)args.getListDataProvider();
		// A blank org string gives a null org id instead of a parse failure.
		Long bizOrgId = kd.bos.dataentity.utils.StringUtils.isNotBlank(orgId) ? Long.valueOf(orgId) : null;
		// If the framework already supplied a provider, only its org is replaced; otherwise a
		// MasterListDataProvider is created with the entity type id, not the bill form id.
		if(provider == null){
			provider = new MasterListDataProvider(entity,bizOrgId,this.getView());
			args.setListDataProvider(provider);
		}else{
			provider.setOrgId(bizOrgId);
		}
	}
}
