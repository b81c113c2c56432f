/*
 * Maintains a code rule whose entry rows are code segments, each with a segment attribute, format,
 * set value, step length and separator. Before a save, every segment of attribute type "E" must
 * have a numeric set value and a positive step length, every "D" segment needs a set value, and at
 * least one "E" segment must exist. After a successful save the status is written as "C" both in
 * the view and in the stored record; "modify" sets it back to "A". Changes to segment attribute,
 * separator or set value rebuild the "example" preview through getNumExample. Clicking a format
 * cell while the status is "A" opens a modal dialog, and closedCallBack writes its result back to
 * the row stored in "currentRow".
 */
package kd.bd.sbd.formplugin.pdm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bd.sbd.enums.LotCodeFormatEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 功能说明:配置编码规则维护
 */
public class ConfigCodeRulePlugin extends AbstractFormPlugin implements CellClickListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid grid = (EntryGrid) this.getControl("entryentity");
		// Format dialogs are opened from cellClick on this grid.
		grid.addCellClickListener(this);
	}

	/**
	 * beforeDoOperation :操作执行前 BeforeDoOperationEventArgs :事件参数对象
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		IDataModel model = this.getModel();
		AbstractOperate operat = (AbstractOperate) args.getSource();
		String key = operat.getOperateKey();
		// Only the save operation is validated here; other operations pass through unchecked.
		if ("save".equals(key)) {
			DynamicObjectCollection col = model.getEntryEntity("entryentity");
			// 流水号必输校验
			boolean flag = false;
			for (DynamicObject obj : col) {
				DynamicObject codeAttr = obj.getDynamicObject("codeattr");
				if (codeAttr == null) {
					// Rows without a segment attribute are neither validated nor counted as an "E"
					// segment.
					continue;
				}
				String attrType = codeAttr.getString("attrtype");
				if ("E".equals(attrType)) {
					flag = true;
					// Cancels the save on a bad value but does not return, so later rows are still
					// checked and may show further tips.
					checkSerialMustControl(args, obj);
				}else if(StringUtils.equals("D", attrType)) {
					if(obj != null){
						String setValueStr = obj.getString("setvalue");
						if(setValueStr == null || StringUtils.isEmpty(setValueStr)){
							this.getView().showTipNotification(ResManager.loadKDString("\u5e38\u91cf\u7684\u8bbe\u7f6e\u503c\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ConfigCodeRulePlugin_9", "bd-sbd-formplugin", new Object[0]));
							args.setCancel(true);
							// Returns at once, so the missing-"E" check below is skipped for this
							// save.
							return;
						}
					}
				}
			}

			// A rule with no "E" row cannot be saved, even when all other rows are valid.
			if (!flag) {
				this.getView().showTipNotification(ResManager.loadKDString("\u7f16\u7801\u89c4\u5219\u4e2d\u5fc5\u987b\u5305\u542b\u5c5e\u6027\u4e3a\u201c\u6d41\u6c34\u53f7\u201d\u7c7b\u578b\u7684\u7f16\u7801\u6bb5\u3002",
						"ConfigCodeRulePlugin_0", "bd-sbd-formplugin", new Object[0]));
				args.setCancel(true);
			}
		}
	}

	/**
	 * Stops at the first failure, so only one tip is shown per row. Empty set values are caught
	 * before the digits pattern, which on its own would also accept "".
	 */
	public void checkSerialMustControl(BeforeDoOperationEventArgs args, DynamicObject codeAttrDO) {
		if (codeAttrDO == null) {
			return;
		}
		String setValueStr = codeAttrDO.getString("setvalue");
		int stepLength = codeAttrDO.getInt("steplength");

		// 判断流水号“设置值”为必输项
		if (setValueStr == null || StringUtils.isEmpty(setValueStr)) {
			this.getView().showTipNotification(ResManager.loadKDString("\u6d41\u6c34\u53f7\u7684\u8bbe\u7f6e\u503c\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ConfigCodeRulePlugin_7", "bd-sbd-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		} else {
			if (!Pattern.matches("^[0-9]*$", setValueStr)) {
				this.getView().showTipNotification(ResManager.loadKDString("\u6d41\u6c34\u53f7\u7684\u8bbe\u7f6e\u503c\u53ea\u80fd\u4e3a\u6570\u5b57\u3002", "ConfigCodeRulePlugin_10", "bd-sbd-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
		}
		// 校验“步长”属性
		if (stepLength <= 0) {
			this.getView().showTipNotification(ResManager.loadKDString("\u6d41\u6c34\u53f7\u7684\u6b65\u957f\u5fc5\u987b\u5927\u4e8e0\u3002", "ConfigCodeRulePlugin_8", "bd-sbd-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String key = afterDoOperationEventArgs.getOperateKey();
		IDataModel modal = this.getModel();
		// A null operation result is treated as a success.
		if ("save".equals(key) && (afterDoOperationEventArgs.getOperationResult() == null
				|| afterDoOperationEventArgs.getOperationResult().isSuccess())) {
			// 单据保存后自动提交
			String number = modal.getValue("number").toString();
			getModel().setValue("status", "C");
			QFilter filter = new QFilter("number", "=", number);
			QFilter[] arr = new QFilter[] { filter };
			// The stored record is loaded by number, its status set to "C" and saved again.
			// Clearing the status field's bizChanged flag afterwards keeps the view's own status
			// change from being reported as an edit.
			DynamicObject obj = BusinessDataServiceHelper.loadSingle("bd_configcoderule", "number,status", arr);
			if (obj != null) {
				obj.set("status", "C");
				SaveServiceHelper.save(new DynamicObject[] { obj });
				this.getModel().getDataEntity().getDataEntityState().setBizChanged(
						this.getModel().getDataEntityType().getProperty("status").getOrdinal(), false);
			}
		}

		// Puts the rule back to status "A", which is also the status cellClick requires before
		// format dialogs can open.
		if ("modify".equals(key)) {
			// 单据修改后手动更新状态为草稿
			getModel().setValue("status", "A");
			// 不留痕
			this.getModel().getDataEntity().getDataEntityState().setBizChanged(
					this.getModel().getDataEntityType().getProperty("status").getOrdinal(), false);
		}

		if ("newentry".equals(key) || "insertentry".equals(key)) {
			// 新增或插入分录行时自动填充分隔符
			String separator = String.valueOf(modal.getValue("separator"));
			if (StringUtils.isNotEmpty(separator)) {
				EntryGrid eg = (EntryGrid) this.getControl("entryentity");
				// Assumes the first selected row is the one just created or inserted. Writing in
				// init mode keeps propertyChanged from firing for the separator, so the view has
				// to be refreshed by hand.
				int[] arr = eg.getSelectRows();
				this.getModel().beginInit();
				modal.setValue("entryseparator", separator, arr[0]);
				this.getModel().endInit();
				this.getView().updateView("entryseparator", arr[0]);
			}
		}

		if ("deleteentry".equals(key)) {
			// 删除行操作更新单据示例预览字段
			DynamicObjectCollection col = this.getModel().getEntryEntity("entryentity");
			String example = getNumExample(col);
			this.getModel().setValue("example", example);
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs event) {
		super.propertyChanged(event);
		String proName = event.getProperty().getName();
		ChangeData[] changeDatas = event.getChangeSet();
		if (changeDatas == null || changeDatas.length == 0) {
			return;
		}
		ChangeData changeData = changeDatas[0];
		// Changing a segment's attribute resets its format through setFormatCom, then clears that
		// row's set value and step length.
		if ("codeattr".equals(proName)) {
			DynamicObjectCollection col = this.getModel().getEntryEntity("entryentity");
			setFormatCom(changeData);
			// The example is built after the row's set value and step length are cleared. The
			// clears run in init mode, so they do not trigger the "setvalue" handling below.
			this.getModel().beginInit();
			// 切换编码段属性清空输入值及步长
			int i = changeData.getRowIndex();
			this.getModel().setValue("setvalue", null, i);
			this.getModel().setValue("steplength", null, i);
			String example = getNumExample(col);
			this.getModel().setValue("example", example);
			this.getModel().endInit();
			this.getView().updateView("example");
		}
		// 编码段中间分隔符改变，更新单据编号示例预览
		if ("entryseparator".equals(proName)) {
			DynamicObjectCollection col = this.getModel().getEntryEntity("entryentity");
			int i = changeData.getRowIndex();
			DynamicObject codeAttr = this.getModel().getEntryRowEntity("entryentity", i).getDynamicObject("codeattr");
			// A separator change on a row without an attribute leaves the preview unchanged.
			if (null != codeAttr) {
				String example = getNumExample(col);
				this.getModel().setValue("example", example);
			}
		}
		if ("setvalue".equals(proName)) {
			DynamicObjectCollection col = this.getModel().getEntryEntity("entryentity");
			String example = getNumExample(col);
			this.getModel().setValue("example", example);
			int rowIndex = changeData.getRowIndex();
			Object newValue = changeData.getNewValue();
			Object oldValue = changeData.getOldValue();
			// Validation runs after the preview has been rebuilt, so a rejected value is briefly
			// shown in the example until the reverted value replaces it.
			checkSetValueSerial(newValue, oldValue, rowIndex);
		}

	}
	/**
	 * Runs in init mode, so writing the old value back does not call propertyChanged again. Blank
	 * new values are never checked.
	 */
	private void checkSetValueSerial(Object newValue,Object oldValue,int rowIndex) {
		if(StringUtils.isBlank(newValue)) {
			return;
		}
		this.getModel().beginInit();
		Object codeattr =this.getModel().getValue("codeattr");
		String attrType = "";
		if(codeattr instanceof DynamicObject) {
			attrType = ((DynamicObject) codeattr).getString("attrtype");
		}
		if ("E".equals(attrType)&&!Pattern.matches("^[0-9]*$", newValue.toString())) {
			this.getView().showTipNotification(ResManager.loadKDString("\u6d41\u6c34\u53f7\u7684\u8bbe\u7f6e\u503c\u53ea\u80fd\u4e3a\u6570\u5b57\u3002", "ConfigCodeRulePlugin_10", "bd-sbd-formplugin", new Object[0]));
			this.getModel().setValue("setvalue", oldValue, rowIndex);
			this.getView().updateView("setvalue", rowIndex);
		}
		this.getModel().endInit();
	}

	private void setFormatCom(ChangeData changeData) {
		Object obj = changeData.getNewValue();
		int i = changeData.getRowIndex();
		if (obj == null) {
			return;
		}

		String attrtype = ((DynamicObject) obj).get("attrtype").toString();
		String.valueOf(this.getModel().getValue("format", i));

		// These attribute types return to the normal format. "B" gets the "yyyyMMdd" pattern
		// instead, which getNumExample later applies to the current date.
		if ("C".equals(attrtype) || "E".equals(attrtype) || "A".equals(attrtype) || "D".equals(attrtype)) {
			// 格式字段恢复为常规格式
			this.getModel().beginInit();
			this.getModel().setValue("format", LotCodeFormatEnum.NORMAL.getName(), i);
			this.getModel().setValue("formatvalue", LotCodeFormatEnum.NORMAL.getValue(), i);
			this.getModel().endInit();
			this.getView().updateView("format", i);
			this.getView().updateView("formatvalue", i);
		}

		if ("B".equals(attrtype)) {
			this.getModel().beginInit();
			this.getModel().setValue("format", "yyyyMMdd", i);
			this.getModel().setValue("formatvalue", "yyyyMMdd", i);
			this.getModel().endInit();
			this.getView().updateView("format", i);
			this.getView().updateView("formatvalue", i);
		}

		if ("D".equals(attrtype) || "E".equals(attrtype)) {
			// Set outside init mode, unlike the format fields, so the usual change handling runs
			// for "usemode".
			this.getModel().setValue("usemode", "A", i);
		}
	}

	/**
	 * Concatenates each row's text followed by its separator. Type "B" shows the current date in
	 * the row's format, "D" and "E" show the set value (or nothing), and any other type shows the
	 * attribute's name. For example, a "B" row with format "yyyyMMdd" and separator "-", followed
	 * by an "E" row with set value "0001" and an empty separator, gives today's date in yyyyMMdd
	 * form followed by "-0001". Rows without an attribute add only their separator.
	 */
	private String getNumExample(DynamicObjectCollection col) {
		StringBuilder builder = new StringBuilder();
		for (DynamicObject obj : col) {
			DynamicObject codeAttr = obj.getDynamicObject("codeattr");
			String attrName = "";
			if (null != codeAttr) {
				String type = codeAttr.getString("attrtype");
				if ("B".equals(type)) {
					String format = obj.getString("format");
					SimpleDateFormat sdf = new SimpleDateFormat(format);
					attrName = sdf.format(new Date());
				} else if ("D".equals(type) || "E".equals(type)) {
					String setValue = obj.getString("setvalue");
					if (StringUtils.isNotEmpty(setValue)) {
						attrName = setValue;
					}else {
						attrName = "";
					}
				} else {
					attrName = codeAttr.getString("name");
				}
			}
			String entrySepara = obj.getString("entryseparator");
			builder.append(attrName);
			builder.append(entrySepara);
		}
		return builder.toString();
	}

	@Override
	public void cellClick(CellClickEvent evt) {
		IDataModel modle = this.getModel();
		String sourceFldKey = evt.getFieldKey();
		Object statusObj = "";
		String status = "";
		statusObj = modle.getValue("status");
		if(StringUtils.isNotBlank(statusObj)){
			status = String.valueOf(statusObj);
		}
		// Format dialogs open only for the format column and only while the status is "A".
		if ("format".equals(sourceFldKey) && "A".equals(status)) {
			EntryGrid eg = (EntryGrid) this.getControl("entryentity");
			int[] arr = eg.getSelectRows();
			DynamicObject obj = this.getModel().getEntryRowEntity("entryentity", arr[0]);
			DynamicObject dynobj = obj.getDynamicObject("codeattr");

			if (null != dynobj) {
				String attrtype = dynobj.get("attrtype").toString();
				CloseCallBack closeCallBack = null;
				Map<String, Object> params = new HashMap<String, Object>();
				// The row index travels with the dialog and comes back in its return data, so
				// closedCallBack knows which row to update.
				params.put("currentRow", arr[0]);
				if ("B".equals(attrtype)) {
					// 触发日期类型弹窗
					closeCallBack = new CloseCallBack(this, "key_date");
					showForm("bos_coderule_dateformat", params, closeCallBack, ShowType.Modal);
				}
				if ("A".equals(attrtype) || "D".equals(attrtype)) {
					// 触发文本类型弹窗
					closeCallBack = new CloseCallBack(this, "key_textformat");
					showForm("bd_configcoderule_format", params, closeCallBack, ShowType.Modal);
				}
			}
			// Re-selects the clicked row, so later operations that read getSelectRows see this
			// row.
			eg.selectRows(arr[0], false);
		}

	}

	@Override
	public void cellDoubleClick(CellClickEvent evt) {
	}

	/**
	 * A null params map or callback is simply not set on the show parameter.
	 */
	private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);
		if (params != null) {
			param.setCustomParams(params);
		}
		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}
		this.getView().showForm(param);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		Object returnData = evt.getReturnData();
		// Empty return data, such as a dialog closed without a choice, changes nothing.
		if (ObjectUtils.isEmpty(returnData)) {
			return;
		}
		String key = evt.getActionId();
		HashMap<String, Object> map = null;
		int currentRow = 0;
        switch (key) {
        	case "key_date":
        		map = (HashMap<String, Object>) returnData;
        		currentRow = (int) map.get("currentRow");
        		this.getModel().beginInit();
        		this.getModel().setValue("format", map.get("format").toString(), currentRow);
        		this.getModel().setValue("formatvalue", map.get("format").toString(), currentRow);
				// The entry length becomes the pattern's character count, for example 8 for
				// "yyyyMMdd".
				this.getModel().setValue("entrylength", map.get("format").toString().length(), currentRow);
        		this.getModel().endInit();
        		this.getView().updateView("format", currentRow);
        		this.getView().updateView("formatvalue", currentRow);
				this.getView().updateView("entrylength", currentRow);

				// 日期格式变更后刷新编码示例
				DynamicObject object =(DynamicObject) getModel().getValue("codeattr",currentRow);
				// The preview is rebuilt only when the row is still of type "B", since only that
				// type uses the format in getNumExample.
				if(object != null && "B".equals(object.getString("attrtype"))){
					DynamicObjectCollection col = this.getModel().getEntryEntity("entryentity");
					String example = getNumExample(col);
					this.getModel().setValue("example", example);
				}
        		break;
        	case "key_textformat":
				map = (HashMap<String, Object>) returnData;
        		currentRow = (int) map.get("currentRow");
        		this.getModel().beginInit();
        		this.getModel().setValue("formatvalue", map.get("value").toString(), currentRow);
        		this.getModel().setValue("format", map.get("format").toString(), currentRow);
        		this.getModel().endInit();
        		this.getView().updateView("format", currentRow);
        		this.getView().updateView("formatvalue", currentRow);

				Object setValueObj = this.getModel().getValue("setvalue",currentRow);
				String setValue = setValueObj == null ? "" : String.valueOf(setValueObj);
				if(StringUtils.isNotEmpty(setValue)){
					// A returned value of "A" upper-cases the existing set value and "C"
					// lower-cases it, so "ab1" becomes "AB1" or stays "ab1". Any other value
					// leaves it as it is.
					if("A".equals(map.get("value"))){
						setValue = setValue.toUpperCase();
					}
					if("C".equals(map.get("value"))){
						setValue = setValue.toLowerCase();
					}
				}
				// Written outside init mode, so propertyChanged rebuilds the preview and re-runs
				// the set value check.
				this.getModel().setValue("setvalue", setValue, currentRow);
        		break;
			default:
				break;
		}
	}

}
