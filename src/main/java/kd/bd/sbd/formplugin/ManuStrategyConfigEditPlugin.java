/*
 * Drives the production strategy edit form, where each trace-range row names a bill and each
 * sub-entry row stores a field path picked from that bill. After binding, non-admin users get the
 * toolbar buttons hidden and the main panel disabled. Clicking the "field" control first checks
 * that the selected trace-range row has a bill. It then builds a property tree from that bill's
 * metadata and opens the "bd_selectfield" modal. The modal's closed callback, keyed "field", turns
 * the returned path into one rooted at the header or at an entry and writes it to the selected
 * sub-entry row. Changing the bill clears every sub-entry field path.
 */
package kd.bd.sbd.formplugin;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 生产策略配置单据编辑界面
 */
public class ManuStrategyConfigEditPlugin extends AbstractBasePlugIn {
	private static final String KEY_FIELD = "field";
	private static final String KEY_DOMAIN = "domain";

	private static final String KEY_BILLTYPE = "billentity";

	@SuppressWarnings("unused")
	private static final String KEY_DIMENSION = "dimension";
	private static final String KEY_ENTRYENTITY = "entryentity";
	private static final String KEY_SUBENTRYENTITY = "subentryentity";
	private static final Log log = LogFactory.getLog(ManuStrategyConfigEditPlugin.class);

	@Override
	public void afterCreateNewData(EventObject e) {

	}

	@Override
	public void afterBindData(EventObject e) {
		// 是否Admin用户
		RequestContext requestContext = RequestContext.get();
		long userID = requestContext.getCurrUserId();
		boolean isAdmin = PermissionServiceHelper.isAdminUser(userID, AdminType.Administrator);
		// 非Admin用户只读
		if (!isAdmin) {
			this.getView().setVisible(Boolean.FALSE,
					new String[] { "bar_new", "bar_delete", "bar_save", "bar_disable", "bar_more" });
			this.getView().setEnable(Boolean.FALSE, new String[] { "flexpanelap" });
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { KEY_FIELD });
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		Control source = (Control) evt.getSource();
		if (KEY_FIELD.equals(source.getKey())) {
			EntryGrid entry = this.getControl(KEY_ENTRYENTITY);
			// Falls back to row 0 when no row is selected, so the check and the message then refer
			// to the first row.
			int selectRow = 0;
			if (entry.getSelectRows().length != 0)
				selectRow = entry.getSelectRows()[0];// 单据分录当前所在行
			// Cancelling stops click from running, so click only reads a row whose bill is set.
			if (this.getModel().getValue(KEY_BILLTYPE, selectRow) == null) {
				// The message shows a 1-based row number: selectRow 0 is reported as row 1.
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("请先填写“追溯范围”第%s行“单据”。", "ManuStrategyConfigEditPlugin_1",
								"bd-sbd-formplugin", new Object[0]),
						selectRow + 1));
				evt.setCancel(true);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (KEY_FIELD.equals(key)) {
			EntryGrid entryrGrid = this.getControl(KEY_ENTRYENTITY);
			int selectRow = 0;
			if (entryrGrid.getSelectRows().length != 0)
				selectRow = entryrGrid.getSelectRows()[0];
			// Same row choice as beforeClick, which has already cancelled the click when this
			// value is null.
			DynamicObject propety = (DynamicObject) this.getModel().getValue(KEY_BILLTYPE, selectRow);
			// 获取单据编码
			String sourcebilltype = propety.getString("id");
			MainEntityType appBillMainType = MetadataServiceHelper.getDataEntityType(sourcebilltype);
			// 构造字段树参数
			PropTreeBuildOption ops = new PropTreeBuildOption();
			// 源数据字段树
			TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(appBillMainType, ops);
			// 弹出自定义字段选择控件
			this.showSelectFieldForm(srcBillNode, KEY_FIELD,
					ResManager.loadKDString("请选择字段", "SnParameteEditPlugein_2", "bd-sbd-formplugin", new Object[0]));
		}
	}

	/**
	 * 展开选择字段界面
	 */
	private void showSelectFieldForm(TreeNode billNode, String fieldCtrlKey, String caption) {

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bd_selectfield");

		// The select form receives the whole tree as JSON under the custom parameter "treenodes".
		String nodesJson = SerializationUtils.toJsonString(billNode);
		showParameter.getCustomParams().put("treenodes", nodesJson);

		// The callback's action id is fieldCtrlKey ("field"), which closedCallBack matches to
		// handle the result.
		showParameter.setCloseCallBack(new CloseCallBack(this, fieldCtrlKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		if (StringUtils.isNotEmpty(caption)) {
			showParameter.setCaption(caption);
		}
		this.getView().showForm(showParameter);
	}

	/**
	 * 弹窗回调函数
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// 取出弹窗回传的值
		Object returnData = e.getReturnData();
		String actionId = e.getActionId();
		IDataModel model = this.getModel();
		// A null result leaves the model unchanged.
		if (returnData == null) {
			return;
		}

		if (KEY_FIELD.equals(actionId)) {
			EntryGrid entryrGrid = this.getControl(KEY_ENTRYENTITY);
			int selectRow = 0;
			if (entryrGrid.getSelectRows().length != 0)
				selectRow = entryrGrid.getSelectRows()[0];
			// Header paths lose their prefix, e.g. "billhead.org.name" becomes "org.name".
			String field = returnData.toString().replace("billhead.", "");
			DynamicObject propety = (DynamicObject) this.getModel().getValue(KEY_BILLTYPE, selectRow);
			// 获取单据编码
			String sourcebilltype = propety.getString("id");
			MainEntityType appBillMainType = MetadataServiceHelper.getDataEntityType(sourcebilltype);
			DataEntityPropertyCollection properties = appBillMainType.getProperties();
			// 主实体上没有
			if (field.indexOf('.') != -1 && properties.get(field.substring(0, field.indexOf('.'))) == null) {
				for (IDataEntityProperty po : properties) {
					if (po instanceof EntryProp) {
						DynamicObjectType propertyType = ((EntryProp) po).getDynamicCollectionItemPropertyType();
						DataEntityPropertyCollection entryProp = propertyType.getProperties();
						// 分录
						if (entryProp.get(field.substring(0, field.indexOf('.'))) != null) {
							field = po.getName() + "." + field;
							break;
						}
					}
				}
			}

			EntryGrid subentry = this.getControl(KEY_SUBENTRYENTITY);
			// Unlike the trace-range grid, there is no fallback to row 0 here: the first selected
			// sub-entry row is read directly.
			model.setValue(KEY_FIELD, field, subentry.getSelectRows()[0]);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		if (KEY_BILLTYPE.equals(propName)) {
			// 变更单据，清除所有行的字段
			int entryRowCount = this.getModel().getEntryRowCount(KEY_SUBENTRYENTITY);
			for (int i = 0; i < entryRowCount; i++) {
				this.getModel().setValue(KEY_FIELD, "", i);
			}
		}
	}
}
