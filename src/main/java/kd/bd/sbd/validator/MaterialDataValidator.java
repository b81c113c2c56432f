/*
 * Runs before each imported row and stops the row unless the material it refers to exists, has
 * status "C" and has a non-zero enable value. The row's masterid entry is a map: "importprop"
 * names the property to look up by, and that property's own key holds the value. If the material
 * is missing, the row fails at once. Otherwise the status and enable checks both run, so both
 * failures can be logged.
 */
package kd.bd.sbd.validator;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

@Deprecated
public class MaterialDataValidator extends AbstractOperationServicePlugIn implements IImportPlugin {

    /**
     * 判断物料数据状态使用状态是否符合要求
     */
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // Try-with-resources closes the trace span on every return path, early returns included.
        try (TraceSpan traceSpan = Tracer.create("MaterialDataValidator", "beforeImportData")) {
            @SuppressWarnings("unchecked")
            Map<String,String> material = (Map<String,String>)data.get("masterid");
            boolean result = true;
            // A row without a material map is not rejected; it gets the interface's default
            // result.
            if( material == null || material.size() <= 0) {
                return IImportPlugin.super.beforeImportData(data, option, importlogs);
            }
            String importprop = material.get("importprop");
            // With importprop "number", the key is material.get("number") and the filter becomes
            // number = that value.
            Object key = material.get(importprop);
            QFilter[] qfs = new QFilter[]{new QFilter(importprop, "=", key)};
            // Loads only status and enable, reading through the cache.
            DynamicObject materialData = BusinessDataServiceHelper.loadSingleFromCache(
                    "bd_material", "status,enable", qfs);
            if(materialData == null) {
                importlogs.add(new ImportLogger.ImportLog("", ResManager.loadKDString("导入的物料数据不存在，导入失败。",
                    "MaterialDataValidator_0", "bd-sbd-opplugin", new Object[0])));
                return false;
            }
            // The message text calls status "C" audited, and any other status fails.
            if(!"C".equals(materialData.getString("status"))) {
                importlogs.add(new ImportLogger.ImportLog("", ResManager.loadKDString("物料的数据状态必须是已审核才能导入。",
                    "MaterialDataValidator_1", "bd-sbd-opplugin", new Object[0])));
                result = false;
            }
            // An enable value of 0 means the material is not usable; any other value passes.
            if(materialData.getInt("enable") == 0) {
                importlogs.add(new ImportLogger.ImportLog("", ResManager.loadKDString("物料的使用状态必须是可用才能导入。",
                    "MaterialDataValidator_2", "bd-sbd-opplugin", new Object[0])));
                result = false;
            }
            // Returns false if either check failed, with one log entry for each failure.
            return result;
        }
    }

}
