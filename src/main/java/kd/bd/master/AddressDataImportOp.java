/*
 * Checks and reshapes every address row in an import batch before the batch is saved. save skips
 * empty batches. Otherwise it calls beforeImportBill, which walks the row list with one shared
 * iterator. validateDataRequiredField takes the next row, logs a failure and removes the row when
 * it names neither customer nor supplier, or names one of them but no create org. Kept rows get
 * flags marking the partner type and the partner JSON with the create org nested inside.
 * super.save then receives only the rows that remain in the list.
 */
package kd.bd.master;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.apache.commons.lang.StringUtils;

/**
 * 地址数据导入插件
 */
public class AddressDataImportOp extends BatchImportPlugin {

    private final Log log = LogFactory.getLog(AddressDataImportOp.class);
    @Override
    protected int getBatchImportSize() {
        // Chunk size the batch-import base class uses when it groups rows for each call to save.
        return 1000;
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        try (TraceSpan span = Tracer.create("AddressDataImportOp", "beforeImportBill")) {
            // An empty batch returns null without calling super.save, so nothing is validated or
            // saved for it.
            if (rowdatas.isEmpty()) {
                return null;
            }
            log.info("AddressDataImportOp beforeImportBill begin.");
            this.beforeImportBill(rowdatas, logger);
            log.info("AddressDataImportOp beforeImportBill end.");
        }
        // Runs after the trace span closes, on the same list beforeImportBill may have shrunk, so
        // rejected rows are not saved.
        return super.save(rowdatas, logger);
    }

    protected void beforeImportBill(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The same iterator is passed to every call. Each call advances it by exactly one row and
        // may remove that row, which is why this loop only checks hasNext.
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        try (TraceSpan span = Tracer.create("AddressDataImportOp", "validateDataRequiredField")) {
            while (iterator.hasNext()) {
                validateDataRequiredField(logger, iterator);
            }
        }
    }

    private void validateDataRequiredField(ImportLogger logger, Iterator<ImportBillData> iterator) {
        // Takes exactly one row per call; the caller must have checked hasNext first.
        ImportBillData importRowData = iterator.next();
        JSONObject importRowJsonData = importRowData.getData();
        String importDataCustomer = importRowJsonData.getString("customer");
        String importDataSupplier = importRowJsonData.getString("supplier");
        String importDatacreateorg = importRowJsonData.getString("createorg");

        //所在地区数据转化
        String admindivision = importRowJsonData.getString("admindivision");
        // Wraps the raw value as an object, so admindivision "x" adds admindivisiondata {"id":"x"}
        // and leaves the original field unchanged. This happens before validation, so a row
        // rejected below also gets it.
        if (!StringUtils.isEmpty(admindivision)) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", admindivision);
            JSONObject admindivisionObj = new JSONObject(map);
            importRowJsonData.put("admindivisiondata", admindivisionObj);
        }

        // Null, an empty string or the literal text "null" all count as missing. The row is
        // rejected only when both customer and supplier are missing.
        if (
                (kd.bos.dataentity.utils.StringUtils.isEmpty(importDataCustomer) || "null".equals(importDataCustomer))
                        && (kd.bos.dataentity.utils.StringUtils.isEmpty(importDataSupplier) || "null".equals(importDataSupplier))
        ) {
            int errMsgRowIndex = importRowData.getStartIndex();
            logger.log(errMsgRowIndex, ResManager.loadKDString("导入地址信息数据需关联供应商或者客户。", "AddressDataImportOp_1", "bd-master-opplugin", new Object[0])).fail();
            // Removing through the iterator keeps the loop valid and drops the row from the list
            // later passed to super.save. The error is logged at the row's start index.
            iterator.remove();
        } else if (kd.bos.dataentity.utils.StringUtils.isEmpty(importDatacreateorg) || "null".equals(importDatacreateorg)) {
            int errMsgRowIndex = importRowData.getStartIndex();
            logger.log(errMsgRowIndex, ResManager.loadKDString("导入地址信息数据关联的供应商或者客户需指定创建组织。", "AddressDataImportOp_2", "bd-master-opplugin", new Object[0])).fail();
            iterator.remove();
        } else {
            if (!kd.bos.dataentity.utils.StringUtils.isEmpty(importDataCustomer) && !"null".equals(importDataCustomer)) {
                importRowJsonData.put("iscustomeradd", "1");
                importRowJsonData.put("issupplieradd", "0");
                // The flags are set before parsing. If the text parses to null, the flags stay set
                // but the customer field keeps its raw string.
                JSONObject customer = JSON.parseObject(importDataCustomer);
                if (customer != null) {
                    // The createorg text is parsed as JSON and nested in the partner object, so
                    // the partner carries its own create org.
                    customer.put("createorg", JSON.parseObject(importDatacreateorg));
                    importRowJsonData.put("customer", customer);
                }
            }

            // When both partners are given, this block runs last. The row therefore ends with
            // issupplieradd "1" and iscustomeradd "0".
            if (!kd.bos.dataentity.utils.StringUtils.isEmpty(importDataSupplier) && !"null".equals(importDataSupplier)) {
                importRowJsonData.put("issupplieradd", "1");
                importRowJsonData.put("iscustomeradd", "0");
                JSONObject supplier = JSON.parseObject(importDataSupplier);
                if (supplier != null) {
                    supplier.put("createorg", JSON.parseObject(importDatacreateorg));
                    importRowJsonData.put("supplier", supplier);
                }
            }
        }
    }
}
