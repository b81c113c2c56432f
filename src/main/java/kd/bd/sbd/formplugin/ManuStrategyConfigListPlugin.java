/*
 * Runs the production strategy list and its re-initialisation flow. Non-admin users get the new,
 * delete, disable and init toolbar items hidden. A successful "init" operation only starts the
 * flow. Its succeeded primary keys are stored as JSON in the page cache, and a Yes/No confirm
 * warns that existing data will be overwritten. Answering Yes reads the keys back as Longs and
 * passes them to ManuStrategyConfigInitHelper.initMrpData, then refreshes the list and shows a
 * success notice. The page cache carries the keys from the operation to the later confirm
 * callback.
 */
package kd.bd.sbd.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bd.sbd.business.helper.ManuStrategyConfigInitHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 生产策略配置列表
 */
public class ManuStrategyConfigListPlugin extends AbstractListPlugin {
	private static final String INIT = "init";

	private static final String REFRESH = "refresh";

	private static final String INIT_IDS = "init_ids";

	@Override
	public void afterBindData(EventObject e) {
		// 是否Admin用户
		RequestContext requestContext = RequestContext.get();
		long userID = requestContext.getCurrUserId();
		boolean isAdmin = PermissionServiceHelper.isAdminUser(userID, AdminType.Administrator);
		// 非Admin用户只读
		if (!isAdmin) {
			this.getView().setVisible(Boolean.FALSE,
					new String[] { "tblnew", "tbldel", "tbldisable", "barinit" });
		}
	}

	/**
	 * 初始化操作成功后确认是否覆盖已有数据
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		// The operation key is matched ignoring case, and only a successful result opens the
		// confirm.
		if (StringUtils.equalsIgnoreCase(key, INIT) && e.getOperationResult().isSuccess()) {
			List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
			// The callback id is the operation key, which confirmCallBack compares against INIT.
			ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(key, this);
			confirmCallBack.setView(getView());
			// Each successful init overwrites this cache entry, so the confirm acts on the keys
			// from the latest run.
			this.getPageCache().put(INIT_IDS, SerializationUtils.toJsonString(successPkIds));
			this.getView().showConfirm(
					ResManager.loadKDString("初始化会覆盖更新当前数据，确认是否继续进行初始化？如选择是，则覆盖已有数据。",
							"MRPInitDataList_3", "mmc-mrp-formplugin", new Object[0]),
					MessageBoxOptions.YesNo, confirmCallBack);
		}
	}

	/**
	 * 初始化确认回调
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		if (e.getResult() == MessageBoxResult.Yes && INIT.equals(e.getCallBackId())) {
			List<Object> ids = null;
			String jsonStr = this.getPageCache().get(INIT_IDS);
			if (StringUtils.isNotBlank(jsonStr))
				ids = SerializationUtils.fromJsonStringToList(jsonStr, Long.class);
			if (ids != null && !ids.isEmpty()) {
				invokeInitOp(ids);
			}
		}
	}

	/**
	 * 调用初始化
	 */
	private void invokeInitOp(List<Object> successPkIds) {
		// An empty or null list skips both the helper call and the notification.
		if (successPkIds != null && !successPkIds.isEmpty()) {
			ManuStrategyConfigInitHelper.initMrpData(successPkIds);
			// The list is refreshed after the helper rewrites the data so the grid shows the
			// updated rows.
			this.getView().invokeOperation(REFRESH);
			this.getView()
					.showSuccessNotification(ResManager.loadKDString("初始化成功。", "ManuStrategyConfigListPlugin_0",
							"bd-sbd-formplugin", new Object[0]));
		}
	}
}
