/*
 * Blocks disabling a supplier, customer or material group while any detail row still references
 * it. It runs only for the disable operation, chooses the detail entity from a substring of the
 * entity key, and reports an error that includes the group's name and number.
 */
package kd.bd.master.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应商分类、客户分类、物料分类 禁用校验器
 *
 */
public class GroupDisableValidator extends AbstractValidator {
	// 供应商分类
	public static final String PROP_SUPPLIER = "supplier";
	// 客户分类
	public static final String PROP_CUSTOMER = "customer";
	// 物料分类
	public static final String PROP_MATERIAL = "material";

	@Override
	public void validate() {
		// 数据实体
		String entityKey = this.getEntityKey();
		// The operation key is compared ignoring case; every other operation passes untouched.
		if ("disable".equalsIgnoreCase(this.getOperateKey())) {
			this.checkDisable(entityKey);
		}
	}

	private void checkDisable(String entityKey) {
		for (ExtendedDataEntity exData : dataEntities) {
			String detailEntityKey = "";
			// Substrings are tested in the order supplier, customer, material, and the first match
			// picks the detail entity.
			if (entityKey.contains(PROP_SUPPLIER)) {// 供应商分类
				detailEntityKey = "bd_suppliergroupdetail";
			} else if (entityKey.contains(PROP_CUSTOMER)) {// 客户分类
				detailEntityKey = "bd_customergroupdetail";
			} else if (entityKey.contains(PROP_MATERIAL)) {// 物料分类
				detailEntityKey = "bd_materialgroupdetail";
			}
			// The existence query filters detail rows whose group field matches this record's id.
			boolean exists = QueryServiceHelper.exists(detailEntityKey,
					new QFilter("group", "in", exData.getValue("id")).toArray());
			if (exists) {
				// The message is chosen with the same substring order, so its wording matches the
				// detail entity that was queried.
				if (entityKey.contains(PROP_SUPPLIER)) {// 供应商分类
					this.addErrorMessage(exData,
							ResManager.loadKDString("{0}（{1}）存在关联供应商，不允许禁用。", "BASEDATA-W-756360", "bd-master-opplugin",
									new Object[]{exData.getValue("name"), exData.getValue("number")}));
				} else if (entityKey.contains(PROP_CUSTOMER)) {// 客户分类
					this.addErrorMessage(exData,
							ResManager.loadKDString("{0}（{1}）存在关联客户，不允许禁用。", "BASEDATA-W-561216", "bd-master-opplugin",
									new Object[]{exData.getValue("name"), exData.getValue("number")}));
				} else if (entityKey.contains(PROP_MATERIAL)) {// 物料分类
					this.addErrorMessage(exData,
							ResManager.loadKDString("{0}（{1}）存在关联物料，不允许禁用。", "BASEDATA-W-553258", "bd-master-opplugin",
									new Object[]{exData.getValue("name"), exData.getValue("number")}));
				}
			}
		}
	}
}
