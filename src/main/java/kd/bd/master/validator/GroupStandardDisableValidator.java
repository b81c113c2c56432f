/*
 * Guards supplier, customer and material group standards during disable and other operations. For
 * disable, a standard referenced by any detail row through its standard field is rejected. When
 * the option variable createOrg holds an org id, every record is also rejected if it is the preset
 * standard of its kind or if its creating org differs from that id. The disable check runs first
 * and does not depend on the option variable.
 */
package kd.bd.master.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应商分类标准、客户分类标准、物料分类标准 禁用校验器
 *
 */
public class GroupStandardDisableValidator extends AbstractValidator {
	// 供应商分类标准
	public static final String PROP_SUPPLIER = "supplier";
	// 客户分类标准
	public static final String PROP_CUSTOMER = "customer";
	// 物料分类标准
	public static final String PROP_MATERIAL = "material";

	@Override
	public void validate() {
		// Operation key is matched ignoring case; the remaining checks run for every operation.
		if ("disable".equalsIgnoreCase(this.getOperateKey())) {
			this.checkDisable();
		}
		// 创建组织
		String useOrgIDStr = null;
		try {
			// Any exception while reading the option variable leaves the value null, which ends
			// validation below.
			useOrgIDStr = this.getOption().getVariableValue("createOrg");
		} catch (Exception e) {
		}
		// Without a creating org id, the preset and creating-org checks are skipped.
		if (StringUtils.isBlank(useOrgIDStr)) {
			return;
		}
		// A value that is not a decimal long makes parseLong throw.
		Long useOrgID = Long.parseLong(useOrgIDStr);
		DynamicObject baseData = null;
		DynamicObject createorg = null;
		for (ExtendedDataEntity exData : dataEntities) {
			baseData = exData.getDataEntity();
			// Kind is chosen from the data entity type name, not the validator's entity key used
			// by checkDisable.
			String entity = baseData.getDataEntityType().getName();
			// 预置记录ID
			String value = "";
			if (entity.contains(PROP_SUPPLIER)) {
				// Preset record id for each kind, compared as a string with the record's primary
				// key.
				value = "716529547008326656";
			} else if (entity.contains(PROP_CUSTOMER)) {
				value = "712984405228187648";
			} else if (entity.contains(PROP_MATERIAL)) {
				value = "730148448254487552";
			}
			// 预置数据不允许执行此操作
			if (value.equals(baseData.getPkValue().toString())) {
				this.addErrorMessage(exData,
						ResManager.loadKDString("预置数据不允许执行此操作。", "StandardSaveValidator_0", "bd-master-opplugin",
								new Object[0]));
			}
			createorg = baseData.getDynamicObject("createorg");
			// Long.equals matches only when the primary key is a Long of the same value; records
			// with no creating org pass.
			if (createorg != null && !useOrgID.equals(createorg.getPkValue())) {
				this.addErrorMessage(exData,
						ResManager.loadKDString("当前组织不是创建组织，不允许操作。", "GroupStandardValidator_0", "bd-master-opplugin",
								new Object[0]));
			}
		}
	}

	/**
	 * Asks the framework to also load the createOrg property with each record.
	 */
	@Override
	public Set<String> preparePropertys() {
		Set<String> set = super.preparePropertys();
		set.add("createOrg");
		return set;

	}

	private void checkDisable() {
		// 数据实体
		String entityKey = this.getEntityKey();
		for (ExtendedDataEntity exData : dataEntities) {
			String detailEntityKey = "";
			if (entityKey.contains(PROP_SUPPLIER)) {// 供应商分类标准
				detailEntityKey = "bd_suppliergroupdetail";
			} else if (entityKey.contains(PROP_CUSTOMER)) {// 客户分类标准
				detailEntityKey = "bd_customergroupdetail";
			} else if (entityKey.contains(PROP_MATERIAL)) {// 物料分类标准
				detailEntityKey = "bd_materialgroupdetail";
			}
			// Detail rows are matched on their standard field rather than their group field.
			boolean exists = QueryServiceHelper.exists(detailEntityKey,
					new QFilter("standard", "in", exData.getValue("id")).toArray());

			if (exists) {
				if (entityKey.contains(PROP_SUPPLIER)) {// 供应商分类标准
					this.addErrorMessage(exData,
							ResManager.loadKDString("{0}（{1}）存在关联供应商，不允许禁用。", "BASEDATA-W-733220", "bd-master-opplugin",
									new Object[]{exData.getValue("name"), exData.getValue("number")}));
				} else if (entityKey.contains(PROP_CUSTOMER)) {// 客户分类标准
					this.addErrorMessage(exData,
							ResManager.loadKDString("{0}（{1}）存在关联客户，不允许禁用。", "BASEDATA-W-355072", "bd-master-opplugin",
									new Object[]{exData.getValue("name"), exData.getValue("number")}));
				} else if (entityKey.contains(PROP_MATERIAL)) {// 物料分类标准
					this.addErrorMessage(exData,
							ResManager.loadKDString("{0}（{1}）存在关联物料，不允许禁用。", "BASEDATA-W-615486", "bd-master-opplugin",
									new Object[]{exData.getValue("name"), exData.getValue("number")}));
				}
			}
		}
	}

}
