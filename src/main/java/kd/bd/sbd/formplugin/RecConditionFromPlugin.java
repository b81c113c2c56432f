/*
 * Controls which per-row fields of the "entry" grid can be edited and what values they hold.
 * "controlsend" is editable only when the row's "ispre" flag is true, and "prepayctrlstrategy"
 * only when "controlsend" is the delivery notice or sales outbound key. afterBindData applies
 * these rules to loaded rows and afterAddRow locks both fields on new rows. propertyChanged
 * re-applies the rules as the user edits, clearing or filling the dependent values.
 */
package kd.bd.sbd.formplugin;

import java.util.EventObject;

import kd.bd.sbd.utils.CommonUtils;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class RecConditionFromPlugin extends AbstractBasePlugIn {
	/**
	 * 交货通知单
	 */
	private static final String SM_DELIVER_NOTICE = "sm_delivernotice";
	/**
	 * 销售出库单
	 */
	private static final String IM_SAL_OUT_BILL = "im_saloutbill";
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);	
		int rowCount=this.getModel().getEntryRowCount("entry");
		for (int index = 0; index < rowCount; index++) {
			Boolean isPre = (Boolean) this.getModel().getValue("ispre",index);
			// A row with ispre false gets controlsend locked; a true row keeps the grid's default
			// enable state for that cell.
			if(!isPre) {
				this.getView().setEnable(Boolean.FALSE, index, new String[] { "controlsend" });
			}	
			String controlSend=(String)this.getModel().getValue("controlsend",index);
			
			// Only the two bill keys enable the strategy; any other value, including empty,
			// disables it, so "im_saloutbill" enables and "" disables.
			if(SM_DELIVER_NOTICE.equals(controlSend)||IM_SAL_OUT_BILL.equals(controlSend)) {
				this.getView().setEnable(Boolean.TRUE, index, new String[] { "prepayctrlstrategy" });
			}else {
				this.getView().setEnable(Boolean.FALSE, index, new String[] { "prepayctrlstrategy" });
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Every change entry carries its own row index, so a change to several rows at once is
		// handled row by row under the same property name.
		for (int i = 0; i < valueSet.length; i++) {
			Object newValue = valueSet[i].getNewValue();
			Object oldValue = valueSet[i].getOldValue();
			int rowIndex=valueSet[i].getRowIndex();
			switch (propName) {
			case "ispre":
				setControlStepEnable((Boolean)newValue,rowIndex);
				break;
			case "controlsend":
				// String.valueOf turns a null value into the text "null", which matches neither
				// bill key, so clearing controlsend disables the strategy.
				setPrePayCtrlStrategyEnable(String.valueOf(newValue),rowIndex);
				break;
			case "prepayctrlstrategy":
				Object controlSend =this.getModel().getValue("controlsend", rowIndex);
				// Clearing the strategy while the row still has a controlsend puts the old value
				// back, so a row with a control step cannot be left without a strategy.
				if(CommonUtils.isNull(newValue)&&!CommonUtils.isNull(controlSend)) {
					this.getModel().setValue("prepayctrlstrategy", oldValue,rowIndex);
				}
			}
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		if (rowDataEntities.length == 0) {
			return;
		}
		for (RowDataEntity rowData : rowDataEntities) {
			int rowIndex = rowData.getRowIndex();
			// New rows start with both fields locked until ispre is turned on for them.
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "controlsend" });
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "prepayctrlstrategy" });
		}
	}

	/**
	 * 设置客控环节是否可编辑
	 * 
	 * @param isPre,rowIndex
	 */
	private void setControlStepEnable(Boolean isPre, int rowIndex) {
		// Turning ispre on unlocks only controlsend; the strategy's state is left to the
		// controlsend rules.
		if (isPre) {
			this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "controlsend" });
		} else {
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "controlsend" });
			// Clearing both values keeps a row without ispre from holding a control step or
			// strategy it can no longer edit.
			this.getModel().setValue("controlsend",null,rowIndex);
			this.getModel().setValue("prepayctrlstrategy",null,rowIndex);
		}
	}
	
	/**
	 * 设置全额控制规则是否可编辑
	 * 
	 * @param controlSend,rowIndex
	 */
	private void setPrePayCtrlStrategyEnable(String controlSend,
			int rowIndex) {
		String fullPerPaymentLimit="F";
		if(SM_DELIVER_NOTICE.equals(controlSend)||IM_SAL_OUT_BILL.equals(controlSend)) {
			this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "prepayctrlstrategy" });
		}else {
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "prepayctrlstrategy" });
		}
		// Any non-empty controlsend fills the strategy with "F", even a value that left the field
		// disabled above; an empty one clears it.
		if(CommonUtils.isNull(controlSend)) {
			this.getModel().setValue("prepayctrlstrategy",null,rowIndex);
		}else {
			this.getModel().setValue("prepayctrlstrategy",fullPerPaymentLimit,rowIndex);
		}
	}
}
