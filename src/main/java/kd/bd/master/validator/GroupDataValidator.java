/*
 * Binds the inherited group-standard checks to the given group entity.
 */
package kd.bd.master.validator;

/**
 * 供应商分类/客户分类/物料分类 校验器：只有创建组织可以操作分类
 */
public class GroupDataValidator extends GroupStandardValidator {

	public GroupDataValidator(String entityNumber) {
		setEntityKey(entityNumber);
	}
}
