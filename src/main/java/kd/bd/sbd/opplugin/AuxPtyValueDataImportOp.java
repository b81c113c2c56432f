/*
 * Validates a batch of imported auxiliary-property-value rows before the platform saves them. save
 * hands each non-empty batch to beforeImportBill, which collects every row's material and auxpty
 * numbers, loads the matching bd_material and bd_auxproperty records in two bulk queries, and
 * re-keys both by number. Each row is then checked against those records. Rows with any failure
 * are logged as failed through the ImportLogger and removed from the list in place, so super.save
 * only receives rows that passed.
 */
package kd.bd.sbd.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bd.sbd.enums.StatusEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 辅助属性值导入后台插件
 *
 */
public class AuxPtyValueDataImportOp extends BatchImportPlugin {

	/**
	 * Class logger, used only for the summary of failed rows at the end of beforeImportBill.
	 */
	private static final Log log = LogFactory.getLog(AuxPtyValueDataImportOp.class);

	@Override
	protected boolean isForceBatch() {
		return super.isForceBatch();
	}

	protected int getBatchImportSize() {
		return 1000;
	}

	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		try (TraceSpan span = Tracer.create(AuxPtyValueDataImportOp.class.getSimpleName(), "beforeImportBill")) {
			// An empty batch returns null without querying or calling super.save. The span times
			// only the validation step. beforeImportBill must run first because it removes
			// rejected rows from the same list that super.save then stores.
			if (rowdatas.isEmpty()) return null;
			this.beforeImportBill(rowdatas, logger);
		}
		return super.save(rowdatas, logger);
	}

	private void beforeImportBill(List<ImportBillData> rowDatas, ImportLogger logger) {

		// First pass collects numbers in row order. A null row, or a row without a material or
		// auxpty object, adds an empty string, so both lists get one entry per row.
		List<String> materialNumberList = new ArrayList<>(rowDatas.size());
		List<String> auxptyNumberList = new ArrayList<>(rowDatas.size());

		JSONObject jsonData = null, material, auxpty;
		String materialNumber, auxptyNumber;

		for (ImportBillData rowData : rowDatas) {
			jsonData = rowData == null ? new JSONObject() : rowData.getData();
			material = jsonData.getJSONObject("material");
			auxpty = jsonData.getJSONObject("auxpty");
			materialNumber = (material == null) ? "" : material.getString("number");
			auxptyNumber = (auxpty == null) ? "" : auxpty.getString("number");
			materialNumberList.add(materialNumber);
			auxptyNumberList.add(auxptyNumber);
		}

		QFilter[] materialFilter = {new QFilter("number", "in", materialNumberList)};
		Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper.loadFromCache("bd_material", "number,status,enable,isuseauxpty", materialFilter);

		// Only auxiliary properties whose flexid form is bd_flexauxprop are loaded, so a number
		// that exists only under another form is reported as not found.
		QFilter[] auxptyFilter = {new QFilter("number", "in", auxptyNumberList), new QFilter("flexid.formid", "=", "bd_flexauxprop")};
		Map<Object, DynamicObject> auxptyMap = BusinessDataServiceHelper.loadFromCache("bd_auxproperty", "number,status,enable", auxptyFilter);

		// The loaded maps are rebuilt keyed by number so each row can look up its record by the
		// number it imported; if two records share a number, the later one overwrites the earlier.
		Map<Object, DynamicObject> materialNumberMap = new HashMap<>(materialMap.size());
		for (DynamicObject material0 : materialMap.values()) {
			materialNumber = material0.getString("number");
			materialNumberMap.put(materialNumber, material0);
		}

		Map<Object, DynamicObject> auxptyNumberMap = new HashMap<>(auxptyMap.size());
		for (DynamicObject auxpty0 : auxptyMap.values()) {
			auxptyNumber = auxpty0.getString("number");
			auxptyNumberMap.put(auxptyNumber, auxpty0);
		}
		DynamicObject material0, auxpty0;
		Map<Integer, String> errMsgLog = new HashMap<>(rowDatas.size());
		Iterator<ImportBillData> rowDataIterator = rowDatas.iterator();
		StringBuilder errMsgBuilder = null;
		while (rowDataIterator.hasNext()) {
			ImportBillData billData = rowDataIterator.next();
			if (billData == null)
				continue;
			jsonData = billData.getData();
			JSONObject importMaterial = jsonData.getJSONObject("material");
			JSONObject importAuxpty = jsonData.getJSONObject("auxpty");
			materialNumber = importMaterial == null ? "" : importMaterial.getString("number");
			auxptyNumber = importAuxpty == null ? "" : importAuxpty.getString("number");
			material0 = materialNumberMap.get(materialNumber);
			auxpty0 = auxptyNumberMap.get(auxptyNumber);
			int errMsgRowIndex = billData.getStartIndex();

			// Every check runs and its message is appended, so a row whose material is missing and
			// whose auxpty is disabled gets both messages in one log entry.
			errMsgBuilder = new StringBuilder();

			if (material0 == null) {
				errMsgBuilder.append(ResManager.loadKDString("引用的物料数据不存在。", "AuxPtyValueDataImportOp_0", "bd-sbd-opplugin", new Object[0]));
			}
			// Status must equal the audit value exactly, while the enable checks reject only the
			// disable value; any other enable value, including null, passes.
			if (material0 != null && !StatusEnum.AUDIT.getValue().equals(material0.getString("status"))) {
				errMsgBuilder.append(ResManager.loadKDString("引用的物料数据，" + "数据状态必须是已审核。", "AuxPtyValueDataImportOp_1", "bd-sbd-opplugin", new Object[0]));
			}
			if (material0 != null && EnableStatusEnum.DISABLE.getValue().equals(material0.getString("enable"))) {
				errMsgBuilder.append(ResManager.loadKDString("引用的物料数据，" + "使用状态必须是可用。", "AuxPtyValueDataImportOp_2", "bd-sbd-opplugin", new Object[0]));
			}
			if (material0 != null && !material0.getBoolean("isuseauxpty")) {
				errMsgBuilder.append(ResManager.loadKDString("引用的物料数据，" + "必须启用辅助属性。", "AuxPtyValueDataImportOp_3", "bd-sbd-opplugin", new Object[0]));
			}

			if (auxpty0 == null) {
				errMsgBuilder.append(ResManager.loadKDString("引用的辅助属性数据不存在。", "AuxPtyValueDataImportOp_4", "bd-sbd-opplugin", new Object[0]));
			}
			if (auxpty0 != null && !StatusEnum.AUDIT.getValue().equals(auxpty0.getString("status"))) {
				errMsgBuilder.append(ResManager.loadKDString("引用的辅助属性数据，" + "数据状态必须是已审核。", "AuxPtyValueDataImportOp_5", "bd-sbd-opplugin", new Object[0]));
			}
			if (auxpty0 != null && EnableStatusEnum.DISABLE.getValue().equals(auxpty0.getString("enable"))) {
				errMsgBuilder.append(ResManager.loadKDString("引用的辅助属性数据，" + "使用状态必须是启用。", "AuxPtyValueDataImportOp_6", "bd-sbd-opplugin", new Object[0]));
			}

			// A failing row is recorded under its start index, marked failed in the import log,
			// and removed through the iterator, which is what keeps it out of super.save.
			if (errMsgBuilder.length() > 0) {
				errMsgLog.put(errMsgRowIndex, errMsgBuilder.toString());
				logger.log(errMsgRowIndex, errMsgBuilder.toString()).fail();
				rowDataIterator.remove();
			}
		}
		// Written for every batch, even when no row failed and the map is empty.
		log.info("Failed to import row info: " + errMsgLog);
	}

}
