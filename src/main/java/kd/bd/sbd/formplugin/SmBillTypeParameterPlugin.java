/*
 * Keeps the "entryentity" grid of a sales bill-type parameter form consistent. When a row is
 * marked isdefault, every other default row is unmarked, and the row's business type is copied to
 * the header fields biztype and bizcategory. The same copy happens when the business type of the
 * default row changes. beforeDeleteRow refuses to delete a selection that holds a preset row.
 */
package kd.bd.sbd.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 
 * 销售单据类型参数的插件
 */
public class SmBillTypeParameterPlugin extends AbstractFormPlugin {

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		ChangeData[] changeSets = e.getChangeSet();
		// With no change entries there is nothing to sync.
		if (changeSets == null || changeSets.length == 0) {
			return;
		}
		for (int i = 0; i < changeSets.length; i++) {
			ChangeData changeData = changeSets[i];
			// 获取行索引
			int rowIndex = changeData.getRowIndex();
			Object newValue = changeData.getNewValue();
			switch (key) {
			case "isdefault":
				if (newValue instanceof Boolean) {
					boolean isDefault = (boolean) newValue;
					// Unchecking a default only changes that row; the header keeps the biztype and
					// bizcategory it last received.
					if (isDefault) {
						// 获取分录行数
						int entryRowCount = this.getModel().getEntryRowCount("entryentity");
						for (int j = 0; j < entryRowCount; j++) {
							// 获取默认值的列单元格数据
							Boolean isDefaultValue = (Boolean) this.getModel().getValue("isdefault", j);
							// Unmarks other default rows so only the row just checked stays
							// default, e.g. row 0 default and row 2 checked leaves row 2 alone as
							// default.
							if (isDefaultValue && j != rowIndex) {
								this.getModel().setValue("isdefault", Boolean.FALSE, j);
							}
						}
						// The header stores the business type's primary key, and a blank
						// bizcategory falls back to "BZ".
						DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztypenumber", rowIndex);
						if (bizType != null) {
							this.getModel().setValue("biztype", bizType.getPkValue());
							String bizCatetgory = bizType.getString("bizcategory");
							if (StringUtils.isBlank(bizCatetgory)) {
								bizCatetgory = "BZ";
							}
							this.getModel().setValue("bizcategory", bizCatetgory);
						}
					}
				}
				break;
			case "biztypenumber":
				Boolean isDefaultValue = (Boolean) this.getModel().getValue("isdefault", rowIndex);
				// Only the default row feeds the header; an edit on another row, or a cleared
				// value that is not a DynamicObject, leaves the header unchanged.
				if (newValue instanceof DynamicObject && isDefaultValue) {
					DynamicObject bizType = (DynamicObject) newValue;
					this.getModel().setValue("biztype", bizType.getPkValue());
					String bizCatetgory = bizType.getString("bizcategory");
					if (StringUtils.isBlank(bizCatetgory)) {
						bizCatetgory = "BZ";
					}
					this.getModel().setValue("bizcategory", bizCatetgory);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		int[] rowIndexs = e.getRowIndexs();
		if ("entryentity".equals(entryName)) {
			// The first preset row found cancels the whole delete with one tip, so no row of a
			// mixed selection is removed.
			for (int i : rowIndexs) {
				//获取预置记录
				Boolean isPreset = (Boolean) this.getModel().getValue("ispreset", i);
				if (isPreset) {
					this.getView().showTipNotification(ResManager.loadKDString("系统预置数据不允许删除。",
							"SmBillTypeParameterPlugin_1", "bd-sbd-formplugin", new Object[0]));
					e.setCancel(true);
					return;
				}
			}
		}
	}

}
