/*
 * Group-standard save plugin for suppliers. It moves suppliers to another organization by resaving
 * them, and it adjusts a newly created business-unit standard supplier so its own supplier
 * references point at itself instead of the master record; checkNeedCustomData always returns
 * false.
 */
package kd.bd.master;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 集团标准修改 <br>
 * 供应商
 */
public class SupplierStandardSavePlugin extends GroupstandardSavePlugin {

	private static final long serialVersionUID = 1L;

	/**
	 * Loads the suppliers by id, sets both createorg and org to the given organization and runs a
	 * full save operation, returning getMessage's per-id messages built from the result.
	 */
	public Map<Long, String> orgPermChangeCheck(List<Long> ids, DynamicObject org) {

		DynamicObject[] load = BusinessDataServiceHelper.load(
				ids.toArray(),
				EntityMetadataCache.getDataEntityType("bd_supplier"));
		for (DynamicObject data : load) {
			data.set("createorg", org);
			data.set("org", org);
		}
		OperateOption option = OperateOption.create();
		option.setVariableValue("bdCtrl_skipValidation", "1");
		OperationResult executeOperate = OperationServiceHelper.executeOperate(
				"save", "bd_supplier", load, option);
		Map<Long, String> messages = getMessage(executeOperate);
		return messages;
	}

	public boolean checkNeedCustomData(String entityType, DynamicObject dataInfo) {
		return false;
	}

	@Override
	public boolean handleModify(DynamicObject dataInfo) {
		// 此处的 dataInfo 是新创建业务单元标准供应商
		// 将指向原主数据的发票、收货、送货供应商替换为当前数据，并清空联系人的关联地址
		super.handleModify(dataInfo);
		// masterid names the record this copy was made from; an invoice, receiving or delivery
		// supplier equal to it is repointed to this copy's primary key, and any other reference is
		// left as it is.
		Long masterid = dataInfo.getLong("masterid");
		DynamicObject invoicesupplier = dataInfo
				.getDynamicObject("invoicesupplierid");
		DynamicObject receivingsupplier = dataInfo
				.getDynamicObject("receivingsupplierid");
		DynamicObject deliversupplier = dataInfo
				.getDynamicObject("deliversupplierid");
		if (invoicesupplier != null
				&& masterid.equals(invoicesupplier.getLong("id"))) {
			dataInfo.set("invoicesupplierid_id",
					dataInfo.getPkValue());
		}
		if (receivingsupplier != null
				&& masterid.equals(receivingsupplier.getLong("id"))) {
			dataInfo.set("receivingsupplierid_id",
					dataInfo.getPkValue());
		}
		if (deliversupplier != null
				&& masterid.equals(deliversupplier.getLong("id"))) {
			dataInfo.set("deliversupplierid_id",
					dataInfo.getPkValue());
		}
		// Each linkman row that has an associated address loses it; a null or empty collection
		// skips the loop.
		DynamicObjectCollection linkmans = dataInfo
				.getDynamicObjectCollection("entry_linkman");
		if (linkmans != null && linkmans.size() > 0) {
			for (int i = 0; i < linkmans.size(); i++) {
				if (linkmans.get(i).getDynamicObject(
						"associatedaddress") != null) {
					linkmans.get(i).set("associatedaddress",
							null);
				}
			}
		}
		// Changes are written with update rather than through a save operation, then true is
		// returned.
		SaveServiceHelper.update(dataInfo);
		return true;
	}
}
