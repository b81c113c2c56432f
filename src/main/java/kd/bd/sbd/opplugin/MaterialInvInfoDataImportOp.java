/*
 * Validates imported material inventory-information rows before save, with a reported batch size
 * of 10000. save passes each non-empty batch to beforeImportBill, which bulk-loads the bd_material
 * records named in each row's masterid and checks the rows one by one. Failing rows are removed
 * from the list in place, so super.save stores only the rows that passed. The failed rows are
 * summarized in the class log at the end.
 */
package kd.bd.sbd.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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

public class MaterialInvInfoDataImportOp extends BatchImportPlugin {

    private static final Log log = LogFactory.getLog(MaterialInvInfoDataImportOp.class);

    @Override
    protected boolean isForceBatch() {
        return super.isForceBatch();
    }

    protected int getBatchImportSize() {
        return 10000;
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        try (TraceSpan span = Tracer.create(MaterialInvInfoDataImportOp.class.getSimpleName(), "beforeImportBill")) {
            // An empty batch returns null without querying. The trace span covers only validation,
            // which must run before super.save because it removes rejected rows from that same
            // list.
            if (rowdatas.isEmpty()) return null;
            this.beforeImportBill(rowdatas, logger);
        }
        return super.save(rowdatas, logger);
    }


    private void beforeImportBill(List<ImportBillData> rowDatas, ImportLogger logger) {

        List<String> materialNumberList = new ArrayList<>(rowDatas.size());
        JSONObject jsonData = null, material;

        // A null row, or a row missing masterid, contributes an empty string, so every row has an
        // entry in the list.
        for (ImportBillData rowData : rowDatas) {
            jsonData = rowData == null ? new JSONObject() : rowData.getData();
            material = jsonData.getJSONObject("masterid");
            String materialNumber = material == null ? "" : material.getString("number");
            materialNumberList.add(materialNumber);
        }
        QFilter[] filter = {new QFilter("number", "in", materialNumberList)};
        Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper
                .loadFromCache("bd_material", "number,status,enable,createorg,ctrlstrategy", filter);
        // Re-keyed by number for row lookup; a later record with the same number replaces an
        // earlier one.
        Map<Object, DynamicObject> materialNumberMap = new HashMap<>(materialMap.size());
        for (DynamicObject material0 : materialMap.values()) {
            String materialNumber = material0.getString("number");
            materialNumberMap.put(materialNumber, material0);
        }

        Map<Integer, String> errMsgLog = new HashMap<>(rowDatas.size());
        Iterator<ImportBillData> rowDataIterator = rowDatas.iterator();
        while (rowDataIterator.hasNext()) {
            ImportBillData billData = rowDataIterator.next();
            if (billData == null)
                continue;
            jsonData = billData.getData();
            JSONObject importMaterial = jsonData.getJSONObject("masterid");
            String materialNumber = importMaterial == null ? "" : importMaterial.getString("number");
            DynamicObject material0 = materialNumberMap.get(materialNumber);
            JSONObject createorgObj = jsonData.getJSONObject("createorg");
            int errMsgRowIndex = billData.getStartIndex();
            // Checks stop at the first failure, in this order: the material is found, enable is
            // not 0, createorg is supplied, then the org rule. Each failure logs one message under
            // the row's start index, marks the row failed and removes it.
            if (material0 == null) {
                errMsgLog.put(errMsgRowIndex, materialNumber);
                logger.log(errMsgRowIndex, ResManager.loadKDString("导入的物料数据不存在，导入失败。", "MaterialInvInfoDataImportOp_0", "bd-sbd-opplugin", new Object[0])).fail();
                rowDataIterator.remove();
                continue;
            }
            DynamicObject createorg = material0.getDynamicObject("createorg");
            if (material0.getInt("enable") == 0) {
                errMsgLog.put(errMsgRowIndex, materialNumber);
                logger.log(errMsgRowIndex, ResManager.loadKDString("物料的使用状态必须是可用才能导入。", "MaterialInvInfoDataImportOp_2", "bd-sbd-opplugin", new Object[0])).fail();
                rowDataIterator.remove();
                continue;
            }
            if (createorgObj == null){
                errMsgLog.put(errMsgRowIndex, materialNumber);
                logger.log(errMsgRowIndex, ResManager.loadKDString("导入的数据未传入创建组织导入失败。", "MaterialInvInfoDataImportOp_1", "bd-sbd-opplugin", new Object[0])).fail();
                rowDataIterator.remove();
                continue;
            }
            String createorgNumber = createorgObj.getString("number");
            String materialCreatrOrgNum = createorg.getString("number");
            // A row is rejected only when every part holds: the imported org number differs from
            // the material's create org number, ctrlstrategy is neither "5" nor "7", and status is
            // not "C". Matching org numbers alone are enough to pass; for example, both are "A".
            if(!Objects.equals(createorgNumber, materialCreatrOrgNum)
                && !"5".equals(material0.getString("ctrlstrategy"))
                && !"7".equals(material0.getString("ctrlstrategy"))
                && !"C".equals(material0.getString("status"))) {
                errMsgLog.put(errMsgRowIndex, materialNumber);
                logger.log(errMsgRowIndex, ResManager.loadKDString("物料的数据状态必须是已审核才能导入。", "MaterialInvInfoDataImportOp_3", "bd-sbd-opplugin", new Object[0])).fail();
                rowDataIterator.remove();
            }
        }
        // Maps start index to material number for every failed row, and is written even when the
        // map is empty.
        log.info("Failed to import row info: " + errMsgLog);
    }

}
