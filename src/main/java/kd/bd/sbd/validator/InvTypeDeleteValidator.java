/*
 * Blocks deletion of inventory types whose ispreset flag is set, adding an error for each such
 * entity. Only that flag is read, and all other entities pass.
 */
package kd.bd.sbd.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 库存类型删除校验
 */
public class InvTypeDeleteValidator extends AbstractValidator {
	@Override
	public void validate() {
		for (ExtendedDataEntity entity : this.dataEntities) {
			boolean isPerset = entity.getDataEntity().getBoolean("ispreset");
			if(isPerset) {
				this.addErrorMessage(entity, ResManager.loadKDString("系统预置数据不允许删除。","InvTypeDeleteValidator_0", "bd-sbd-opplugin", new Object[0]));
			}
		}
	}
}
