/*
 * Resets the "issys" preset flag on warehouse classification records the user creates, both when a
 * new record is saved and when a record is copied.
 */
package kd.bd.sbd.formplugin;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.base.BaseModel;

public class WarehouseClassifyPlugin extends AbstractBasePlugIn {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate op = (FormOperate) e.getSource();
		// 保存
		if ("save".equals(op.getOperateKey())) {
			OperationStatus status = this.getView().getFormShowParameter().getStatus();
			// Edits of existing records keep their issys value; only a form opened in add-new
			// status is reset.
			if (status.getValue() == OperationStatus.ADDNEW.getValue()) {
				this.getModel().setValue("issys", Boolean.FALSE);
			}
		}
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		BaseModel baseModel = (BaseModel) e.getSource();
		// 数据对象;
		DynamicObject entity = baseModel.getDataEntity();
		// 是否系统预置字段赋值为false
		entity.set("issys", Boolean.FALSE);
		// 设置数据未修改
		this.getModel().setDataChanged(false);

	}

}
