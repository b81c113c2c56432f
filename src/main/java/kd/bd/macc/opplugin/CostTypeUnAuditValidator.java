/*
 * Blocks unaudit for each selected cost type whose id appears in the costtype field of any of
 * seven referencing forms. It queries each form in turn and attaches one localized error message
 * to the entity for every form that still holds a reference.
 */
package kd.bd.macc.opplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Rejects unaudit of a cost type while other cost data still references it.
 */
class CostTypeUnAuditValidator extends AbstractValidator {
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			// The id is cast directly to Long, and this single filter is reused for every
			// existence query below.
			Long costTypeId = (Long) dataEntity.getValue("id");
			QFilter qfCostType = new QFilter("costtype", "=", costTypeId);
			// The checks run independently rather than stopping at the first hit, so a cost type
			// referenced by three forms gets three separate messages on the same entity.
			if (QueryServiceHelper.exists("cad_matcostinfo", new QFilter[] { qfCostType })) {
				addErrorMessage(dataEntity, ResManager.loadKDString("“物料成本信息”已引用该成本类型，不能反审核。",
						"CostTypeUnAuditOpPlugin_5", "bd-macc-opplugin", new Object[0]));
			}
			if (QueryServiceHelper.exists("cad_subelement_material", new QFilter[] { qfCostType })) {
				addErrorMessage(dataEntity, ResManager.loadKDString("“成本子要素与物料对应表”已引用该成本类型，不能反审核。",
						"CostTypeUnAuditOpPlugin_6", "bd-macc-opplugin", new Object[0]));
			}
			if (QueryServiceHelper.exists("cad_outsourceprice", new QFilter[] { qfCostType })) {
				addErrorMessage(dataEntity, ResManager.loadKDString("“产品委外标准价目表”已引用该成本类型，不能反审核。",
						"CostTypeUnAuditOpPlugin_7", "bd-macc-opplugin", new Object[0]));
			}
			if (QueryServiceHelper.exists("cad_purprices", new QFilter[] { qfCostType })) {
				addErrorMessage(dataEntity, ResManager.loadKDString("“采购价格”已引用该成本类型，不能反审核。",
						"CostTypeUnAuditOpPlugin_10", "bd-macc-opplugin", new Object[0]));
			}
			if (QueryServiceHelper.exists("cad_resourcerate", new QFilter[] { qfCostType })) {
				addErrorMessage(dataEntity, ResManager.loadKDString("“资源标准工时费率表”已引用该成本类型，不能反审核。",
						"CostTypeUnAuditOpPlugin_8", "bd-macc-opplugin", new Object[0]));
			}
			if (QueryServiceHelper.exists("cad_bomsetting", new QFilter[] { qfCostType })) {
				addErrorMessage(dataEntity, ResManager.loadKDString("“BOM核算配置”已引用该成本类型，不能反审核。",
						"CostTypeUnAuditOpPlugin_11", "bd-macc-opplugin", new Object[0]));
			}
			// This is the last check, so an entity referenced by none of the seven forms gets no
			// message and passes validation.
			if (QueryServiceHelper.exists("cad_routersetting", new QFilter[] { qfCostType })) {
				addErrorMessage(dataEntity, ResManager.loadKDString("“成本工艺路线设置”已引用该成本类型，不能反审核。",
						"CostTypeUnAuditOpPlugin_9", "bd-macc-opplugin", new Object[0]));
			}
		}
	}
}
