/*
 * Save checks for business types. For non-preset entities, checkSameBiztype reports billentity
 * rows that point at the same billform. For every entity, defLineTypeUniquenessChecking requires
 * exactly one default row in linetypeentry whenever that entry has rows.
 */
package kd.bd.sbd.validator;

import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 业务类型保存校验器
 */
public class BizTypeSaveValidator extends AbstractValidator {
	@Override
	public void validate() {
		for (ExtendedDataEntity entity : this.dataEntities) {
			//1、预置数据不校验关联单据
			boolean isPerset = entity.getDataEntity().getBoolean("ispreset");
			if(!isPerset) {
				DynamicObject billObj = entity.getDataEntity();
				DynamicObjectCollection entrys = billObj.getDynamicObjectCollection("billentity");
				// 2、同一业务类型关联同一单据
				this.checkSameBiztype(entrys,entity);
			}
			// 3、业务类型关联行类型是否存在默认数据
			this.defLineTypeUniquenessChecking(entity);
		}
	}

	/*** 
	 * 同一业务类型关联同一单据，多选关联单据提示：“第 行单据重复”,(不同业务类型之间允许关联同一单据)
	 * @param col
	 * @param entity
	 */
	private void checkSameBiztype(DynamicObjectCollection col,ExtendedDataEntity entity) {
		if (null == col || col.size() == 0) {
			return;
		}
		// The TreeSet keeps the 1-based row numbers sorted and unique for the message.
		Set<Object> indexs = new TreeSet<>();
		// Marks rows already reported as duplicates, so a later outer pass does not report them
		// again.
		boolean[] flag = new boolean[col.size()];
		for (int i = 0; i < col.size(); i++) {
			DynamicObject curUserEntity = col.get(i).getDynamicObject("billform");
			for (int j = i + 1; j < col.size(); j++) {
				DynamicObject rowEntity = col.get(j).getDynamicObject("billform");
				// A row with no billform is skipped on either side of the comparison.
				if (null != rowEntity && null != curUserEntity && !flag[j]) {
					Object curValue = curUserEntity.getPkValue();
					Object rowValue = rowEntity.getPkValue();
					if (curValue.equals(rowValue)) {
						indexs.add(j + 1);
						flag[j] = true;
					}
				}
			}
			// Example: billform keys A, B, A, A on rows 1 to 4. Pass i=0 flags rows 3 and 4 and
			// then adds row 1, giving one message for [1, 3, 4]. Later passes find those rows
			// already flagged and add nothing.
			if (indexs.size() > 0) {
				indexs.add(i + 1);
				// The set is formatted through its string form, so the rows appear as a bracketed
				// list such as [1, 3, 4].
				this.addMessage(entity, String.format(ResManager.loadKDString(
						"关联单据列表：第 %1$s 行单据重复。", "BizTypeSaveValidator_0", "bd-sbd-opplugin", new Object[0]),
						indexs), ErrorLevel.Error);
				indexs.clear();
			}
		}
	}
	
	/***
	 * 业务类型-关联行类型时，选择的行类型中必须有且只能有一个默认的分录。
	 * @param entity
	 */
	private void defLineTypeUniquenessChecking(ExtendedDataEntity entity) {
		DynamicObjectCollection lineTypeEntrys = entity.getDataEntity().getDynamicObjectCollection("linetypeentry");
		int isDefaultCount = 0;
		for (DynamicObject lineTypeEntry : lineTypeEntrys) {
			boolean isDefault = lineTypeEntry.getBoolean("isdefault");
			if (isDefault) {
				isDefaultCount++;
			}
		}
		// An empty entry passes. Zero defaults and more than one default both fail with the same
		// text under different resource keys.
		if (lineTypeEntrys.size() > 0 && isDefaultCount == 0) {
			this.addErrorMessage(entity, ResManager.loadKDString("关联行类型中必须有且只能有一个默认的分录。",
					"BizTypeSaveValidator_2", "bd-sbd-opplugin", new Object[0]));
		} else if (lineTypeEntrys.size() > 0 && isDefaultCount > 1) { 
			this.addErrorMessage(entity, ResManager.loadKDString("关联行类型中必须有且只能有一个默认的分录。",
					"BizTypeSaveValidator_3", "bd-sbd-opplugin", new Object[0]));
		}
	}

}
