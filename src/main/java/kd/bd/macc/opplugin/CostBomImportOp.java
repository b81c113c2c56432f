/*
 * Checks each imported cost BOM row before it is saved, and fills in a missing control strategy
 * after the import. Before import, the row must name a creating organization, the main product and
 * co-product numbers must be distinct, and each component's unit must match the base unit of its
 * material. Any failure adds a log entry and rejects the row. Materials looked up for the unit
 * check are cached in matMap on the plugin instance, so later rows reuse them. After import, the
 * saved BOMs are reloaded, given the organization's control strategy where it is empty, and saved
 * again.
 */
package kd.bd.macc.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * @description 成本bom导入插件:导入前校验创建组织、主联副产品编号重复及组件计量单位,导入后补全控制策略
 */
public class CostBomImportOp implements IImportPlugin {

    /**
     * Maps a material number to the queried material row (id, number, createorg, unitNum). It
     * lives as long as this plugin object, so rows imported through the same instance share it;
     * only materials found by the query are stored.
     */
    private Map<String, Object> matMap = new HashMap<>(16);

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {

        try {
            if (data.get("createorg") == null) {
                importlogs.add(new ImportLog(
                        ResManager.loadKDString("导入失败。创建组织未填写,请检查。",
                        "CostBomImportOp_1", "macc-cad-opplugin")));
                return false;
            }

            Set<String> numberSet = new HashSet<>(16);

            // The material value is parsed from its JSON string into a map; with no material the
            // number is null, and HashSet keeps that null as one element, so the count below still
            // works.
            HashMap materialMap = data.get("material") == null ? null : JSONUtils.cast(data.get("material").toString(), HashMap.class);
            String materialNumber = materialMap == null ? null : (String) materialMap.get("number");
            numberSet.add(materialNumber);

            final Object copentryObj = data.get("copentry");
            // No copentry gives an empty list, so only the main product is counted.
            List<HashMap> copentry = copentryObj == null ? new ArrayList<>() : JSON.parseArray(copentryObj.toString(), HashMap.class);

            // 主产品、联产品、副产品编号存在重复
            int copCount = 0;
            for (HashMap entry : copentry) {
                if (entry.get("copentrymaterial") == null) {
                    continue;
                }
                HashMap copentrymaterial = JSONUtils.cast(entry.get("copentrymaterial").toString(), HashMap.class);
                // Rows without a material are neither counted nor added, so they cannot cause a
                // duplicate.
                if ((copentrymaterial == null) || copentrymaterial.isEmpty()) {
                    continue;
                }
                String copMatNumber = (String) copentrymaterial.get("number");
                numberSet.add(copMatNumber);
                copCount++;
            }
            // The set must hold one number per co-product row with a material plus the main product.
            // Main A with rows A and B gives {A, B}, size 2 against 3, so the import fails.
            if (numberSet.size() != (copCount + 1)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("导入失败。主产品、联产品、副产品编号存在重复。",
                        "CostBomImportOp_0", "macc-cad-opplugin")));
                return false;
            }

            // 【组件编号】计量单位与物料基本单位不匹配导入拦截
            final JSONArray entryJsonArray = (JSONArray) JSON.toJSON(data.get("entry"));
            boolean entryValidate = entryValidate(importlogs, entryJsonArray);
            // The outcome of entryValidate decides the row: it passes only when no component unit
            // mismatched.
            if (entryValidate) { // 计量单位 = 物料基本单位
                return true;
            }
            return false; // 导入失败
        } catch (final IOException e) {
            importlogs.add(
                    new ImportLog(ResManager.loadKDString("导入失败。数据解析异常。",
                    "CostBomImportOp_1", "macc-cad-opplugin")));
            return false;
        }
    }

    @Override
    public void afterImportData(List<Object> pkIds, List<ImportLog> importlogs) {
        if (!CollectionUtils.isEmpty(pkIds)) {
            // Only createorg and ctrlstrategy are loaded, which is all that the loop reads and
            // writes.
            DynamicObject[] costBoms = BusinessDataServiceHelper.load("cad_costbom",
                    String.format("%s,%s", "createorg", "ctrlstrategy"),
                    new QFilter[] { new QFilter("id", "in", pkIds) });
            for (DynamicObject costBom : costBoms) {
                String createOrgId = costBom.getDynamicObject("createorg").getString("id");
                // An existing strategy is kept; an empty one is taken from the base data control
                // strategy for cad_costbom under the BOM's creating organization.
                if (StringUtils.isEmpty(costBom.getString("ctrlstrategy"))) {
                    String bdCtrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy("cad_costbom", createOrgId);
                    costBom.set("ctrlstrategy", bdCtrlStrgy);
                }
            }
            // Saves every loaded BOM, including those whose strategy was already set.
            SaveServiceHelper.save(costBoms);
        }
    }

    /**
     * 描述 BOM明细【组件编号】计量单位是否等于当前物料的基本单位
     *
     * @param importlogs 日志集合
     * @param entryJsonArray BOM明细数组
     * @return boolean
     */
    private boolean entryValidate(List<ImportLog> importlogs, JSONArray entryJsonArray) {
        boolean flag = true;// 校验标识
        // No entry data means nothing to check, so the row passes.
        if (entryJsonArray == null) {
            return flag;
        }

        List<String> entryMatNums = new ArrayList<>(10); // 待查询的bom明细物料编号集合
        for (int i = 0; i < entryJsonArray.size(); i++) { // bom明细集合
            JSONObject entryJson = (JSONObject) entryJsonArray.get(i); // bom明细对象
            JSONObject entryMatJson = (JSONObject) entryJson.get("entrymaterial"); // 物料编码
            // entryMatJson为null继续;entryMatJson的物料编码为null继续
            if ((entryMatJson == null) || (entryMatJson.getString("number") == null)) {
                continue;
            }
            String entryMatNum = entryMatJson.getString("number");
            // Numbers already cached are not queried again; a number repeated within one row can
            // be listed twice here.
            if (!matMap.containsKey(entryMatNum)) { // 跳过已缓存物料
                entryMatNums.add(entryMatNum); // 取出entryMatNums所有物料
            }
        }

        // bom明细物料对象
        if (!CadEmptyUtils.isEmpty(entryMatNums)) {
            // baseunit.number is aliased to unitNum, the name read in the comparison below.
            String matField = "id,number,createorg,baseunit.number unitNum";
            QFilter numQfilter = new QFilter("number", "in", entryMatNums);// 编号
            // Only materials with status C and enable 1 are fetched; components whose material is
            // not found stay out of the cache and skip the unit check.
            QFilter status = new QFilter("status", "=", "C");// 使用状态
            QFilter enable = new QFilter("enable", "=", "1");// 启用状态
            // 物料业务对象表
            final DynamicObjectCollection matObjCol = QueryServiceHelper.query("bd_material", matField,
                    new QFilter[] { numQfilter, status, enable });
            for (int i = 0; i < matObjCol.size(); i++) { // 给matMap赋值
                DynamicObject matObj = matObjCol.get(i); // 拿到物料业务对象的值
                String matNum = matObj.getString("number");// 编号
                matMap.put(matNum, matObj); // 封装进map
            }
        }

        // The second pass covers all entries instead of stopping at the first mismatch, so every
        // mismatched component gets its own log line.
        for (int i = 0; i < entryJsonArray.size(); i++) { // 一级明细循环
            JSONObject entryJson = (JSONObject) entryJsonArray.get(i);// entryJsonArray一级明细
            JSONObject entryMatJson = (JSONObject) entryJson.get("entrymaterial");
            if ((entryMatJson == null) || (entryMatJson.getString("number") == null)) {
                continue;
            }
            String entryMatNum = entryMatJson.getString("number");// entryMatNums物料编号
            // matMap.get(entryMatNum),通过物料编号获取物料对象
            final DynamicObject entryMatObj = (DynamicObject) matMap.get(entryMatNum);
            if (entryMatObj != null) { // 如果不存在就不校验
                String entryMatUnitNum = entryMatObj.getString("unitNum");// 物料基本单位编号
                JSONObject entryunitJson = (JSONObject) entryJson.get("entryunit");
                if (entryunitJson != null) {
                    String entryUnitNum = entryunitJson.getString("number");

                    // 两个单位都有值,且不相等,则记录导入日志
                    if ((!kd.bos.dataentity.utils.StringUtils.isEmpty(entryMatUnitNum))
                            && (!kd.bos.dataentity.utils.StringUtils.isEmpty(entryUnitNum))
                            && (!entryMatUnitNum.equals(entryUnitNum))) {
                        String info = String.format(ResManager.loadKDString(
                                "组件“编号：%s”计量单位和组件编号对应物料基本单位不匹配。",
                                "CostBomImportOp_1", "bd-macc-opplugin"), entryMatNum);
                        importlogs.add(new ImportLog(info));
                        flag = false;
                    }
                }
            }
        }
        return flag;
    }
}
