/*
 * Validates imported material inspection configuration rows before save and narrows the
 * override-field choices. getOverrideFieldsConfig keeps only the masterid and createorg items from
 * the base list. save passes each non-empty batch to beforeImportBill, which bulk-loads the
 * bd_material records named in each row's masterid. It then checks the rows one by one and removes
 * failing rows from the list in place, so super.save stores only the rows that passed.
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
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 物料检验方案引入
 */
public class InspectCfgImportOp extends BatchImportPlugin {

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        // Filters the base list rather than adding to it. Order is kept, and every item whose
        // value is neither masterid nor createorg is dropped, so the result can be empty.
        List<ComboItem> list = super.getOverrideFieldsConfig();
        ArrayList<ComboItem> newList = new ArrayList<>(list.size());
        for (ComboItem c : list) {
            if ("masterid".equals(c.getValue()) || "createorg".equals(c.getValue())) {
                newList.add(c);
            }
        }
        return newList;
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        try (TraceSpan span = Tracer.create(InspectCfgImportOp.class.getSimpleName(), "beforeImportBill")) {
            // An empty batch returns null untouched. Validation must come before super.save
            // because it shrinks the list that save then uses.
            if (rowdatas.isEmpty()) return null;
            this.beforeImportBill(rowdatas, logger);
        }
        return super.save(rowdatas, logger);
    }

    private void beforeImportBill(List<ImportBillData> rowDatas, ImportLogger logger) {
        List<String> materialNumberList = new ArrayList<>(rowDatas.size());
        JSONObject jsonData = null, material;
        // A null row, or a row without masterid, contributes an empty string.
        for (ImportBillData rowData : rowDatas) {
            jsonData = rowData == null ? new JSONObject() : rowData.getData();
            material = jsonData.getJSONObject("masterid");
            String materialNumber = material == null ? "" : material.getString("number");
            materialNumberList.add(materialNumber);
        }

        QFilter[] filter = {new QFilter("number", "in", materialNumberList)};
        Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper.loadFromCache("bd_material", "number,status,enable,createorg,ctrlstrategy", filter);
        // Re-keyed by material number so each row can find its record; when two records share a
        // number, the later one overwrites the earlier.
        Map<Object, DynamicObject> materialNumberMap = new HashMap<>(materialMap.size());
        for (DynamicObject material0 : materialMap.values()) {
            String materialNumber = material0.getString("number");
            materialNumberMap.put(materialNumber, material0);
        }
        Map<Integer, String> errMsgLog = new HashMap<>(rowDatas.size());
        Iterator<ImportBillData> rowDataIterator = rowDatas.iterator();
        // Checks run in a fixed order and stop at the first failure: the material exists, the
        // material is not disabled, createorg is supplied, then the org rule below. Each failure
        // writes one message, marks the row failed and removes it.
        while (rowDataIterator.hasNext()) {
            ImportBillData billData = rowDataIterator.next();
            if (billData == null)
                continue;
            jsonData = billData.getData();
            JSONObject importMaterial = jsonData.getJSONObject("masterid");
            String materialNumber = importMaterial == null ? "" : importMaterial.getString("number");
            DynamicObject material0 = materialNumberMap.get(materialNumber);
            int errMsgRowIndex = billData.getStartIndex();
            if (material0 == null) {
                errMsgLog.put(errMsgRowIndex, materialNumber);
                logger.log(errMsgRowIndex, ResManager.loadKDString("导入的物料数据不存在，导入失败。", "InspectCfgImportOp_0", "bd-sbd-opplugin", new Object[0])).fail();
                rowDataIterator.remove();
                continue;
            }
            JSONObject createorgObj = jsonData.getJSONObject("createorg");
            DynamicObject createorg = material0.getDynamicObject("createorg");
            // enable is read as an int here, so only the value 0 rejects the row.
            if (material0.getInt("enable") == 0) {
                errMsgLog.put(errMsgRowIndex, materialNumber);
                logger.log(errMsgRowIndex, ResManager.loadKDString("物料的使用状态必须是可用才能导入。", "InspectCfgImportOp_2", "bd-sbd-opplugin", new Object[0])).fail();
                rowDataIterator.remove();
                continue;
            }
            if (createorgObj == null) {
                errMsgLog.put(errMsgRowIndex, materialNumber);
                logger.log(errMsgRowIndex, ResManager.loadKDString("导入的数据未传入创建组织引入失败。", "InspectCfgImportOp_1", "bd-sbd-opplugin", new Object[0])).fail();
                rowDataIterator.remove();
                continue;
            }
            String createorgNumber = createorgObj.getString("number");
            String materialCreatrOrgNum = createorg.getString("number");
            // A row is rejected only when all four conditions hold: the imported org number
            // differs from the material's create org number, ctrlstrategy is neither "5" nor "7",
            // and status is not "C". For example, org "A" importing a material created by org "B"
            // with ctrlstrategy "5" passes. The same row with ctrlstrategy "1" and status "A"
            // fails.
            if (!Objects.equals(createorgNumber, materialCreatrOrgNum)
                    && !"5".equals(material0.getString("ctrlstrategy"))
                    && !"7".equals(material0.getString("ctrlstrategy"))
                    && !"C".equals(material0.getString("status"))) {
                errMsgLog.put(errMsgRowIndex, materialNumber);
                logger.log(errMsgRowIndex, ResManager.loadKDString("物料的数据状态必须是已审核才能导入。", "InspectCfgImportOp_3", "bd-sbd-opplugin", new Object[0])).fail();
                rowDataIterator.remove();
            }

        }
    }

}
