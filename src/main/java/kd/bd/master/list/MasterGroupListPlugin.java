/*
 * Guards deletion of selected groups whose primary key is 1L. The first delete is cancelled and a
 * confirm box with an entity-specific message is shown; on OK the delete is invoked again with the
 * groupflag option set to "true", which lets it pass. When the tree toolbar is initialised, the
 * custom parameter decides whether the iscontainnow control is shown or hidden.
 */
package kd.bd.master.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;

/**
 * 主数据分组列表插件
 */
public class MasterGroupListPlugin extends AbstractTreeListPlugin{
    /**
     *删除分组前提示确认框标识
     */
    private static final String GROUPCOMFIRM = "groupcomfirm";
    /**
     * Option variable that marks a delete issued from the confirm callback, so beforeDoOperation
     * does not ask again.
     */
    private static final String GROUP_FLAG = "groupflag";

	
	/**
	  *   操作前事件<br>
	  *  删除的分组中含有预置分类时，先弹出确认框，确认后再执行删除
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if("delete".equalsIgnoreCase(operateKey)){
			BillList billList = this.getView().getControl("billlistap");
			ListSelectedRowCollection rows = billList.getSelectedRows();
			if(rows != null && rows.size() > 0){
				List<Object> ids = new ArrayList<Object>(rows.size());
				for (int i = 0;i<rows.size();i++) {
					ids.add(rows.getPrimaryKeyValues()[i]);
				}
				// List.contains uses equals, so this matches only when a key value is a Long 1; an
				// Integer 1 would not match.
				if(ids.contains(1L)){
					// A delete re-invoked by confirmCallBack carries groupflag "true" and returns
					// here, so it proceeds without another prompt.
					if (operate.getOption().containsVariable(GROUP_FLAG) && "true".equals(operate.getOption().getVariableValue(GROUP_FLAG))) {
						return;
					}
					ConfirmCallBackListener confirmCallBacks= new ConfirmCallBackListener(GROUPCOMFIRM, this);//增加回调
					String entityName = billList.getEntityType().getName();
					// For group entities other than the three named below, the tip stays an empty
					// string, yet the confirm box is still shown.
					String confirmTip = "";
				    if("bd_customergroup".equals(entityName)){
				    	confirmTip = ResManager.loadKDString("\u5220\u9664\u9884\u7f6e\u5206\u7c7b\uff0c\u53ef\u80fd\u4f1a\u5bfc\u81f4\u5ba2\u6237\u96c6\u6210\u63a5\u53e3\u3001\u5ba2\u6237\u4fdd\u5b58\u64cd\u4f5c\u3001\u5ba2\u6237\u4fdd\u5b58API\u7b49\u529f\u80fd\u62a5\u9519\uff0c\u786e\u5b9a\u8981\u5220\u9664\uff1f", "MasterGroupListPlugin_1", "bd-master-formplugin", new Object[0]);
                    }else if("bd_suppliergroup".equals(entityName)){
                    	confirmTip = ResManager.loadKDString("\u5220\u9664\u9884\u7f6e\u5206\u7c7b\uff0c\u4f1a\u5bfc\u81f4\u4f9b\u5e94\u5546\u534f\u540c\u4e91\u3001\u5efa\u7b51\u9879\u76ee\u4e91\u7684\u4f9b\u5e94\u5546\u7ba1\u7406\u76f8\u5173\u529f\u80fd\u4e0d\u53ef\u7528\uff0c\u540c\u65f6\u53ef\u80fd\u4f1a\u5bfc\u81f4\u4f9b\u5e94\u5546\u96c6\u6210\u63a5\u53e3\u3001\u4f9b\u5e94\u5546\u4fdd\u5b58\u64cd\u4f5c\u3001\u4f9b\u5e94\u5546\u4fdd\u5b58API\u7b49\u529f\u80fd\u62a5\u9519\uff0c\u786e\u5b9a\u8981\u5220\u9664\uff1f", "MasterGroupListPlugin_2", "bd-master-formplugin", new Object[0]);
                    }else if("bd_materialgroup".equals(entityName)){
                    	confirmTip = ResManager.loadKDString("\u5220\u9664\u9884\u7f6e\u5206\u7c7b\uff0c\u53ef\u80fd\u4f1a\u5bfc\u81f4\u7269\u6599\u96c6\u6210\u63a5\u53e3\u3001\u7269\u6599\u4fdd\u5b58\u64cd\u4f5c\u3001\u7269\u6599\u4fdd\u5b58API\u7b49\u529f\u80fd\u62a5\u9519\uff0c \u786e\u5b9a\u8981\u5220\u9664\uff1f", "MasterGroupListPlugin_3", "bd-master-formplugin", new Object[0]);
                    }
                    this.getView().showConfirm(confirmTip,MessageBoxOptions.OKCancel,ConfirmTypes.Delete, confirmCallBacks);
					// The original delete is always cancelled here; deletion happens only through
					// the new invocation in confirmCallBack.
					args.setCancel(true);
					
				}
			}
		} 
	}
	
	/**
	 * 确认框回调参数<br>
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		if (GROUPCOMFIRM.equals(messageBoxClosedEvent.getCallBackId())) {
			// Any result other than Yes leaves the delete cancelled.
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue(GROUP_FLAG, "true");
				this.getView().invokeOperation("delete", operateOption);
			}
		}
	}

	/**
	 * 初始化工具条。
	 * 
	 * @param e
	 *            EventObject 参数。
	 */
	public void initTreeToolbar(EventObject e) {
		super.initTreeToolbar(e);
		// When the custom parameter is absent, visibility stays as the superclass set it; a null
		// value or true shows the control, and false hides it.
		if (this.getView().getFormShowParameter().getCustomParams().containsKey("iscontainnow")) {
			Boolean iscontainnow = (Boolean)this.getView().getFormShowParameter().getCustomParam("iscontainnow");
			if (null == iscontainnow) {
				this.getView().setVisible(true, new String[]{"iscontainnow"});
			} else if (iscontainnow) {
				this.getView().setVisible(true, new String[]{"iscontainnow"});
			} else {
				this.getView().setVisible(false, new String[]{"iscontainnow"});
			}
		}
	}

}
