/*
 * Helpers for master-data forms. One switches the linkman, bank and tax entry buttons and every
 * row's fields on or off together. Another reads a primary key from either a DynamicObject or a
 * Long. A third wraps a KDBizException into a ValidationErrorInfo.
 */
package kd.bd.master.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.sdk.annotation.SdkDeprecated;

public class MasterDataUtil {
	
	/**
	 * Uses the bank and linkman grids passed in, but looks up the tax grid from the view itself.
	 */
	public static void controlEnable( IDataModel model, IFormView view , EntryGrid bankEntryGrid, EntryGrid linkmanEntryGrid , Boolean controlOption ) {
		//联系人、银行条目按钮禁用控制
		view.setEnable(controlOption, "newentry_linkman");
		view.setEnable(controlOption, "deleteentry_linkman");
		view.setEnable(controlOption, "newentry_bank");
		view.setEnable(controlOption, "deleteentry_bank");
		
		//银行条目禁用控制
		DynamicObjectCollection banks = (DynamicObjectCollection)model.getEntryEntity( "entry_bank" );
		// Each existing row gets every grid field enabled or disabled by its row index; a null or
		// empty entry skips the loop.
		if( banks != null && banks.size() > 0 ) {
			for ( int i = 0 ; i < banks.size() ; i ++ ) {
				for ( FieldEdit fieldEdit : bankEntryGrid.getFieldEdits() ) {
					fieldEdit.setEnable(fieldEdit.getFieldKey(), controlOption,i );
				}
			}
		}
		
		//联系人条目禁用控制
		DynamicObjectCollection linkman = (DynamicObjectCollection)model.getEntryEntity( "entry_linkman" );
		if( linkman != null && linkman.size() > 0 ) {
			for ( int i = 0 ; i < linkman.size() ; i ++ ) {
				for ( FieldEdit fieldEdit : linkmanEntryGrid.getFieldEdits() ) {
					fieldEdit.setEnable(fieldEdit.getFieldKey(), controlOption,i );
				}
			}
		}
		
		// The tax buttons and the two tax fields are toggled in one call.
		view.setEnable(controlOption, "newentry_tax", "deleteentry_tax", "taxregistplace", "taxno");
		//纳税登记条目禁用控制
		DynamicObjectCollection taxEntry = (DynamicObjectCollection)model.getEntryEntity( "entry_tax" );
		// The control under "entry_tax" must be an EntryGrid, otherwise the cast fails.
		EntryGrid taxEntryGrid = (EntryGrid)view.getControl( "entry_tax" );
		if( taxEntry != null && !taxEntry.isEmpty() ) {
			for ( int i = 0 ; i < taxEntry.size() ; i ++ ) {
				for ( FieldEdit fieldEdit : taxEntryGrid.getFieldEdits() ) {
					fieldEdit.setEnable(fieldEdit.getFieldKey(), controlOption,i );
				}
			}
		}
	}
	
	/**
	 * 依据资源的类型返回其id
	 * @param object
	 * @return a Long
	 */
	@SdkDeprecated
	public static Long getDataPkByType(Object object){
		// Null or any type other than DynamicObject and Long returns 0. A DynamicObject's pk must
		// be a Long for the cast to succeed.
		Long dataId = 0L;
		if(object instanceof DynamicObject){
			DynamicObject createorg = (DynamicObject)object;
			dataId = (Long)createorg.getPkValue();
		}else if(object instanceof Long){
			dataId = (Long)object;
		}
		return dataId;
	}
	
	/**
	 * 构建错误信息
	 * @param obj 实体数据对象，应当为动态数据对象
	 * @param exp 一个错误异常
	 * @param errorInfo 错误消息模板
	 * @return a ValidationErrorInfo
	 */
	@SdkDeprecated
	public static ValidationErrorInfo buildErrMessage(DynamicObject obj, KDBizException exp, String errorInfo){
		// The data and row indexes are fixed at 0 and the level at Error. The code comes from the
		// exception's error code, and errorInfo and the exception message fill the two text
		// arguments.
		Object pkId = obj.getPkValue();
		int dataIndex = 0;
		int rowIndex = 0;
		ErrorLevel errorLevel = ErrorLevel.Error;
		String msg = exp.getMessage();
		ValidationErrorInfo info = new ValidationErrorInfo("", pkId, dataIndex, rowIndex, exp.getErrorCode().getCode(), errorInfo, msg, errorLevel);
		return info;
	}
}
