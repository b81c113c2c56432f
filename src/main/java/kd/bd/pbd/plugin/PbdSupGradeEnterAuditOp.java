/*
 * Builds one flat supplier-grade map per entry row of every audited bill and passes the whole list
 * to the supplier-grade service in a single call, cancelling the operation when the service
 * reports failure. onPreparePropertys adds the header fields and entry fields that
 * beforeExecuteOperationTransaction reads, so they are loaded before that method runs.
 */
package kd.bd.pbd.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import kd.bd.pbd.mservice.PbdSupplierGradeServiceImp;
import kd.bd.pbd.mservice.api.PbdSupplierGradeService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 审核时同步供应商分级信息
 * 
 */
public class PbdSupGradeEnterAuditOp extends AbstractOperationServicePlugIn {
	/**
	 * One service instance per plugin instance, used for the single synchronisation call in
	 * beforeExecuteOperationTransaction.
	 */
	PbdSupplierGradeService pbdSupplierGradeService = new PbdSupplierGradeServiceImp();

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The returned list is changed in place: both the entry collection key and each entry
		// sub-field are added so the entry rows and their values are loaded.
		final List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("org");
		fieldKeys.add("billno");
		fieldKeys.add("bdsupplier");
		fieldKeys.add("entryentity");
		fieldKeys.add("entryentity.category");
		fieldKeys.add("entryentity.evagrade");
		fieldKeys.add("entryentity.datetimefrom");
		fieldKeys.add("entryentity.datetimeto");
	}

	/**
	 * Runs before the operation transaction, so a failed synchronisation can still cancel the
	 * audit. Header values are read once per bill and copied into every entry map of that bill.
	 */
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		ArrayList<HashMap<String, Object>> supplierGradeModels = new ArrayList(12);
		for (DynamicObject dataEntity : dataEntities) {
			long org = dataEntity.getLong("org.id");
			long bdsupplierId = dataEntity.getLong("bdsupplier.id");
			DynamicObject bdsupplier = dataEntity.getDynamicObject("bdsupplier");
			String billno = dataEntity.getString("billno");
			DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryentity) {
				long category = entry.getLong("category.id");
				long fevagradeid = entry.getLong("evagrade.id");
				Date timeform = entry.getDate("datetimefrom");
				Date timeto = entry.getDate("datetimeto");
				// For example, a bill with two entry rows yields two maps that share the same org
				// id, supplier and bill number but carry each row's own category, grade and dates.
				HashMap<String, Object> supplierGradeModel = new HashMap<String, Object>(12);
				supplierGradeModel.put("category_id", category);
				supplierGradeModel.put("createorg_id", org);
				// The bill's org id fills both the creating and the using org.
				supplierGradeModel.put("useorg_id", org);
				supplierGradeModel.put("bdsupplier_id", bdsupplierId);
				supplierGradeModel.put("bdsupplier", bdsupplier);
				supplierGradeModel.put("evagrade_id", fevagradeid);
				supplierGradeModel.put("datetimefrom", timeform);
				supplierGradeModel.put("datetimeto", timeto);
				supplierGradeModel.put("source", billno);
				supplierGradeModel.put("sourcetype", "A");
				supplierGradeModels.add(supplierGradeModel);
			}
		}
		// The rows of all selected bills go in one call, so one failed result cancels the whole
		// operation for every bill in it.
		HashMap<String, Object> saveResult = pbdSupplierGradeService.synchroSupplierGrade(supplierGradeModels);
		// The result map is expected to hold a Boolean under "success"; the cast and unboxing
		// depend on it.
		if (!(Boolean) saveResult.get("success")) {
			e.setCancel(Boolean.TRUE);
			// The service's own message is shown when present; otherwise a localized default
			// message is used.
			if (Objects.nonNull(saveResult.get("message")))
				e.setCancelMessage(saveResult.get("message").toString());
			else
				e.setCancelMessage(ResManager.loadKDString("同步供应商分级信息失败。", "PbdSupGradeEnterAuditOp_0",
						"bd-pbd-opplugin", new Object[0]));
		}
	}
}
