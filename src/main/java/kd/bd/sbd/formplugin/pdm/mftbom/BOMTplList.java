/*
 * Guards the BOM "replace" operation on a list page and records in the page cache whether the last
 * finished operation was a replace. Before a replace runs, beforeDoOperation checks the
 * organization stored under the page-cache key "createOrg", the user's create permission, and that
 * exactly one record is selected. It then loads that record to check its creating organization,
 * status and BOM type. The first failed check shows a message and cancels the operation.
 * getEntityNumber supplies the entity used for the load, resolved through the form configuration
 * rather than the list's own type id.
 */
package kd.bd.sbd.formplugin.pdm.mftbom;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BOMTplList extends AbstractListPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		super.afterDoOperation(event);
		String operateKey = event.getOperateKey();
		if (StringUtils.isNotBlank(operateKey) && "replace".equalsIgnoreCase(operateKey)) {
			this.getPageCache().put("replace", "1");
		} else {
			this.getPageCache().put("replace", "0");
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate operate = (FormOperate) e.getSource();
		String entity = ((AbstractListView) this.getView()).getEntityTypeId();// 获取当前页面的实体类型
		ListSelectedRowCollection rows = operate.getListSelectedData(); // 列表中选择的数据
		// Read from the page cache before the key check; when the page never stored "createOrg",
		// this is blank and the replace is refused at once.
		String useOrgID = this.getPageCache().get("createOrg");
		if ("replace".equalsIgnoreCase(operate.getOperateKey())) {
			// 如果没有组织ID，提示用户选择使用组织
			if (StringUtils.isBlank(useOrgID)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择业务组织。", "BOMTplList_10", "bd-mpdm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
			// 获取当前应用标识
			String appNumber = this.getView().getFormShowParameter().getAppId();
			// appid stays null when the form carries no app number; if the app lookup throws, the
			// entity's own app id is used instead.
			String appid = null;
			if (!kd.bos.util.StringUtils.isBlank(appNumber)) {
				try {
					appid =  AppMetadataCache.getAppInfo(appNumber).getId();
				} catch (Exception ex) {
					appid = met.getAppId();
				}
			}

			// Runs only after the blank check, so parsing expects the cached value to be a numeric
			// organization id.
			long useOrgId = Long.parseLong(useOrgID);
			
			List<Long> createOrgs = BaseDataServiceHelper.getCreateOrgList(entity, appid);

			if (createOrgs.isEmpty()) {
				e.setCancel(true);
				String info = String.format(
						ResManager.loadKDString("找不到有权创建%1$s的业务组织，请检查功能权限或者控制规则是否配置正确。", "BOMTplList_9",
								"bd-mpdm-formplugin", new Object[0]),
						new Object[] { met.getDisplayName() });
				this.getView().showTipNotification(info);
				return;
			} else if (!createOrgs.contains(useOrgId)) {
			this.getView().showTipNotification(ResManager.loadKDString("当前组织不允许创建基础数据。", "BOMTplList_3", "bd-mpdm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			if (rows == null || rows.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BOMTplList_4", "bd-mpdm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}

			// Selected rows are collapsed by primary key, so several selected rows that share one
			// key count as a single record. For example, three rows all keyed 100 give a set of
			// size 1 and pass this check.
			Set<Object> rowIds = new HashSet<>(rows.size());
			for (ListSelectedRow row : rows) {
				rowIds.add(row.getPrimaryKeyValue());
			}
			
			if (rowIds.size() > 1) {
				this.getView().showErrorNotification(ResManager.loadKDString("不支持批量BOM替代，请重新选择数据。", "BOMTplList_5", "bd-mpdm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}

			// Safe to take the first row here because every selected row shares the same key.
			ListSelectedRow row = rows.get(0);
			QFilter qFilter = new QFilter("id", "=", row.getPrimaryKeyValue());
			// The record is reloaded rather than read from the list row, so the checks below see
			// its stored values.
			DynamicObject o = BusinessDataServiceHelper.loadSingle(this.getEntityNumber(), "id,createorg,status,enable,type",
					new QFilter[] { qFilter });
			if (o == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("该数据不存在可能已被删除，请刷新数据再进行操作。", "BOMTplList_6", "bd-mpdm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			
			//判断创建组织是否是当前组织
			Object createOrg = o.get("createorg");
			// createorg may come back as a referenced object, which is compared by its primary
			// key, or as a raw value, which is compared by its string form. Either way it is
			// compared as a string with the cached organization id.
			String createOrgId = "";
			if(createOrg instanceof DynamicObject) {
				createOrgId= String.valueOf(((DynamicObject) createOrg).getPkValue()) ;
			} else {
				createOrgId= String.valueOf(createOrg) ;
			}
			
			if(!createOrgId.equals(useOrgID)) {
				this.getView().showErrorNotification(ResManager.loadKDString("不是当前组织创建的数据，无法进行BOM替代。", "BOMTplList_7", "bd-mpdm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			
			//判断单据状态是否是已审核
			String status = o.getString("status");
			if(!"C".equalsIgnoreCase(status)) {
				this.getView().showTipNotification(ResManager.loadKDString("数据状态不为已审核，不允许BOM替代。", "BOMTplList_8", "bd-mpdm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			
			//判断BOM类型是否开启BOM替代
			DynamicObject type = o.getDynamicObject("type");
			// A record with no BOM type is allowed through; only a type whose issurereplace flag
			// is false blocks the replace.
			boolean isSureReplace = true;
			if(type != null) {
				isSureReplace = type.getBoolean("issurereplace");
			}
			
			if(!isSureReplace) {
				this.getView().showTipNotification(ResManager.loadKDString("BOM类型未开启BOM替代，不允许BOM替代。", "BOMTplList_11", "bd-mpdm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
		}
	}

	/**
	 * Maps the list's entity type id to the entity id declared in its form configuration, which is
	 * the entity queried by beforeDoOperation.
	 */
	private String getEntityNumber() {
		String entity = ((AbstractListView) this.getView()).getEntityTypeId();// 获取当前页面的实体类型
		entity = FormMetadataCache.getFormConfig(entity).getEntityTypeId();
		return entity;
	}
}
