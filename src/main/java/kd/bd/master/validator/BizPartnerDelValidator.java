/*
 * Refuses deletion of business partners that any supplier or customer still references through its
 * bizpartner field. validate collects the primary keys of the entities being deleted.
 * checkBPHaveBeenRefered then queries both record types with one IN filter and maps each hit back
 * to its entity by key to attach an error.
 */
package kd.bd.master.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 描述: 商务伙伴删除校验<br>
 *
 */
public class BizPartnerDelValidator extends AbstractValidator {

	@Override
	public void validate() {
		List<Object> pks = new ArrayList<>(dataEntities.length);
		// Keyed by primary key so that a referencing record's bizpartner id leads back to the
		// entity that receives the error; for duplicate keys the last entity wins.
		Map<Object, ExtendedDataEntity> map = new HashMap<>(dataEntities.length);// 商务伙伴id和dataentity的Map
		for (ExtendedDataEntity dataEntity : dataEntities) {
			pks.add(dataEntity.getDataEntity().getPkValue());
			map.put(dataEntity.getDataEntity().getPkValue(), dataEntity);
		}
		if (pks.size() > 0 && map.size() > 0) {
			// 商务伙伴引用校验
			checkBPHaveBeenRefered(pks, map);
		}
	}

	/**
	 * 校验商务伙伴是否被供应商或客户引用
	 * 
	 * @param ids 商务伙伴ids
	 * @param map 商务伙伴id和dataEntity的Map
	 */
	private void checkBPHaveBeenRefered(List<Object> ids, Map<Object, ExtendedDataEntity> map) {
		String querySql ="id,number,bizpartner";
		// One filter serves both queries, selecting records whose bizpartner is among the keys
		// being deleted.
		QFilter qf = new QFilter("bizpartner", "in", ids);
		// 被供应商引用,不允许删除
		Map<Object, DynamicObject> supplierMap = BusinessDataServiceHelper.loadFromCache("bd_supplier",
				querySql, new QFilter[] { qf });
		Map<Object, DynamicObject> customerMap = BusinessDataServiceHelper.loadFromCache("bd_customer",
				querySql, new QFilter[] { qf });
		if (supplierMap != null && !supplierMap.isEmpty() && supplierMap.size() > 0) {
			// One message is added per referencing supplier, so a partner used by three suppliers
			// gets three identical messages. Customers are checked separately, so one partner can
			// get both kinds.
			for (Map.Entry<Object, DynamicObject> suppMap : supplierMap.entrySet()) {
				Object key = suppMap.getValue().getDynamicObject("bizpartner") == null ? 0L
						: suppMap.getValue().getDynamicObject("bizpartner").getPkValue();
				addErrorMessage(map.get(key),
						ResManager.loadKDString("商务伙伴被供应商引用，不允许删除。", "BizPartnerDelValidator_0", "bd-master-opplugin"));
			}
		}
		if (customerMap != null && !customerMap.isEmpty() && customerMap.size() > 0) {
			for (Map.Entry<Object, DynamicObject> cusMap : customerMap.entrySet()) {
				Object key = cusMap.getValue().getDynamicObject("bizpartner") == null ? 0L
						: cusMap.getValue().getDynamicObject("bizpartner").getPkValue();
				addErrorMessage(map.get(key),
						ResManager.loadKDString("商务伙伴被客户引用，不允许删除。", "BizPartnerDelValidator_1", "bd-master-opplugin"));
			}
		}

	}
}
