/*
 * Blocks deletion of business types that are preset or that a bill type references. validate first
 * flags preset entities and then runs billTypeRefChecking over every entity, preset or not, so one
 * entity can receive both errors.
 */
package kd.bd.sbd.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bd.sbd.business.helper.BizTypeHelper;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 业务类型删除校验器
 */
public class BizTypeDeleteValidator extends AbstractValidator {
	@Override
	public void validate() {
		for (ExtendedDataEntity entity : this.dataEntities) {
			boolean isPerset = entity.getDataEntity().getBoolean("ispreset");
			if(isPerset) {
				this.addErrorMessage(entity, ResManager.loadKDString("系统预置数据不允许删除。","BizTypeDeleteValidator_0", "bd-sbd-opplugin", new Object[0]));
			}
		}
		//2、系统维护业务类型选择，判断单据类型中“业务类型”属性是否存在引用，若存在则提示：“存在引用不允许删除，单据类型引用了此基础资料。”
		this.billTypeRefChecking();
	}
	
	/*** 
	 * 单据类型引用校验
	 * 1、业务类型被单据类型引用不允许删除
	 */
	private void billTypeRefChecking() {
		Set<Long> billTypeIdSet = new HashSet<>(16);
		// The bill type parameter data set is queried once. Each entity is checked against
		// ds.copy() rather than ds itself, and try-with-resources closes ds at the end.
		try (DataSet ds = BizTypeHelper.queryAllBillTypeParameter()) {
			for (ExtendedDataEntity entity : this.dataEntities) {
				Long currentbizTypeId = entity.getDataEntity().getLong("id");
				// A non-empty result means at least one bill type refers to this business type id.
				billTypeIdSet = BizTypeHelper.findBillTypeIdByBizTypeId(currentbizTypeId, ds.copy());;
				if (!billTypeIdSet.isEmpty()) {
					this.addErrorMessage(entity, 
							ResManager.loadKDString("存在引用不允许删除，单据类型引用了此基础资料。","BizTypeDeleteValidator_1", "bd-sbd-opplugin", new Object[0]));
				}
			}
		}
	}	
}
