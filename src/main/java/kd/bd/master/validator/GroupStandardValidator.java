/*
 * Rejects group standard records whose creating org differs from the org id passed in the option
 * variable createOrg. If that variable is blank or cannot be read, no record is checked. The
 * comparison uses the record's createorg reference, and records without one pass.
 */
package kd.bd.master.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 供应商分类标准、客户分类标准、物料分类标准 创建组织校验器
 *
 */
public class GroupStandardValidator extends AbstractValidator {
	// 供应商分类标准
	public static final String PROP_SUPPLIER = "supplier";
	// 客户分类标准
	public static final String PROP_CUSTOMER = "customer";
	// 物料分类标准
	public static final String PROP_MATERIAL = "material";

	@Override
	public void validate() {
		// 创建组织
		String useOrgIDStr = null;
		try {
			// Any exception while reading the variable is swallowed, leaving the value null.
			useOrgIDStr = this.getOption().getVariableValue("createOrg");
		} catch (Exception e) {
		}
		if (StringUtils.isBlank(useOrgIDStr)) {
			return;
		}
		// parseLong throws if the value is not a decimal long.
		Long useOrgID = Long.parseLong(useOrgIDStr);
		DynamicObject baseData = null;
		DynamicObject createorg = null;
		for (ExtendedDataEntity exData : dataEntities) {
			baseData = exData.getDataEntity();
			createorg = baseData.getDynamicObject("createorg");
			// Long.equals matches only a Long key of equal value.
			if (createorg != null && !useOrgID.equals(createorg.getPkValue())) {
				this.addErrorMessage(exData,
						ResManager.loadKDString("当前组织不是创建组织，不允许操作。", "GroupStandardValidator_0", "bd-master-opplugin",
								new Object[0]));
			}
		}
	}

	/**
	 * Adds createOrg to the properties the framework loads for each record.
	 */
	@Override
	public Set<String> preparePropertys() {
		Set<String> set = super.preparePropertys();
		set.add("createOrg");
		return set;
	}
}
