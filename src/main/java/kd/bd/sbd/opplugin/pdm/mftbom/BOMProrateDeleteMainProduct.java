/*
 * Shared by BOM save and audit. For each bill it replaces a non-positive headoutputpercent with
 * 100. Then, when the bill's BOM type is marked ispercent, it removes co-product rows of type
 * 10740 and renumbers the remaining rows. The ispercent flag is looked up per type and cached for
 * the duration of the call.
 */
package kd.bd.sbd.opplugin.pdm.mftbom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * bom插件类，BOM类型按产出比例分摊时，清除类型为10740的联副产品分录行
 */
public class BOMProrateDeleteMainProduct {

	/**
	 * bom保存/审核时清除主产品行，并重排剩余分录序号
	 */
	public static void DeleteMainProduct(DynamicObject[] dataEntities) {
		if (dataEntities == null || dataEntities.length <= 0)
			return;

		// Caches ispercent per BOM type primary key, so bills that share a type cost only one
		// query.
		Map<Object, Boolean> hasispercent = new HashMap<>(20);
		for (DynamicObject bill : dataEntities) {
			// 表头产出比例不大于0时默认为100
			if (bill.containsProperty("headoutputpercent")
					&& BigDecimal.ZERO.compareTo(bill.getBigDecimal("headoutputpercent")) >= 0) {
				bill.set("headoutputpercent", BigDecimal.valueOf(100));
			}
			DynamicObject typeobj = bill.getDynamicObject("type");
			// Bills without the headoutputpercent field or without a type get no row changes.
			if (!bill.containsProperty("headoutputpercent") || typeobj == null) {
				continue;
			}
			Object pkValue = typeobj.getPkValue();
			Boolean bomTypeispercent = hasispercent.get(pkValue);
			if (bomTypeispercent == null) {
				bomTypeispercent = getBomTypeispercent(pkValue);
				hasispercent.put(pkValue, bomTypeispercent);
			}
			if (!bomTypeispercent) {
				continue;
			}

			int iseq = 0;
			DynamicObjectCollection copentryentrys = bill.getDynamicObjectCollection("copentry");
			if (copentryentrys != null) {
				List<DynamicObject> rmObjects = new ArrayList<>(10);
				// Example: rows typed P, 10740 and Q give P seq 1 and Q seq 2, and the 10740 row
				// is removed afterwards. Removal waits until the loop ends so the collection is
				// not changed while it is being iterated.
				for (DynamicObject item : copentryentrys) {
					if ("10740".equals(item.getString("copentrytype"))) {
						rmObjects.add(item);
						continue;
					}

					item.set("seq", ++iseq);
				}

				if (!rmObjects.isEmpty()) {
					copentryentrys.removeAll(rmObjects);
				}
			}
		}

	}

	private static boolean getBomTypeispercent(Object typeid) {
		boolean res = false;
		QFilter qFilter = new QFilter("id", "=", typeid);
		DynamicObject bomType = QueryServiceHelper.queryOne("mpdm_bomtype", "id,ispercent", qFilter.toArray());
		// A type id with no matching row counts as not ispercent.
		if (bomType != null) {
			res = bomType.getBoolean("ispercent");
		}
		return res;
	}
}
