/*
 * Synchronizes supplier grade records as an upsert keyed by organization, supplier and category.
 * It collects the three id sets from the models, loads grades matching all three in filters, and
 * indexes them by a composite key. Each model then updates the matching grade or a new one,
 * copying every entry onto it as a field. All grades in the map, including loaded ones no model
 * touched, are saved in one call, and a KDException becomes a failure result carrying its message.
 */
package kd.bd.pbd.mservice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.pbd.mservice.api.PbdSupplierGradeService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 供应商分级服务：分级信息存于供应商分级基础资料
 */
public class PbdSupplierGradeServiceImp implements PbdSupplierGradeService {

    private static final String SUPPLIER_GRADE = "bd_suppliergrade";

    @Override
    public HashMap<String, Object> synchroSupplierGrade(List<HashMap<String, Object>> supplierGradeModels) {
        HashMap<String, Object> result = new HashMap<>(4);
        Set<Object> orgIds = new HashSet<>(16);
        Set<Object> supplierIds = new HashSet<>(16);
        Set<Object> categoryIds = new HashSet<>(16);
        for (HashMap<String, Object> model : supplierGradeModels) {
            orgIds.add(model.get("createorg_id"));
            supplierIds.add(model.get("bdsupplier_id"));
            categoryIds.add(model.get("category_id"));
        }
        // (组织_供应商_品类), 已有的供应商分级
        Map<String, DynamicObject> grades = new LinkedHashMap<>(16);
        // An empty list skips the query, and the save is then called with an empty array.
        if (!supplierGradeModels.isEmpty()) {
            DynamicObject[] existGrades = BusinessDataServiceHelper.load(SUPPLIER_GRADE,
                    "id,createorg,useorg,bdsupplier,category,evagrade,datetimefrom,datetimeto,source,sourcetype",
                    new QFilter[] {new QFilter("createorg", "in", orgIds).and(new QFilter("bdsupplier", "in", supplierIds))
                            .and(new QFilter("category", "in", categoryIds))});
            for (DynamicObject grade : existGrades) {
                // Keys are built by string concatenation, so a model id 1 held as a Long, Integer
                // or String matches a loaded id 1; for example, org 1, supplier 2 and category 3
                // give 1_2_3.
                grades.put(this.buildKey(grade.getLong("createorg_id"), grade.getLong("bdsupplier_id"),
                        grade.getLong("category_id")), grade);
            }
        }
        for (HashMap<String, Object> model : supplierGradeModels) {
            String key = this.buildKey(model.get("createorg_id"), model.get("bdsupplier_id"), model.get("category_id"));
            DynamicObject grade = grades.get(key);
            if (grade == null) {
                grade = BusinessDataServiceHelper.newDynamicObject(SUPPLIER_GRADE);
                // A new grade joins the map, so a later model with the same key updates it instead
                // of creating a second one, and the last model's value wins for each field.
                grades.put(key, grade);
            }
            for (Map.Entry<String, Object> field : model.entrySet()) {
                // Every model key is written as a property name of bd_suppliergrade, including the
                // id keys used to build the lookup key.
                grade.set(field.getKey(), field.getValue());
            }
        }
        try {
            SaveServiceHelper.save(grades.values().toArray(new DynamicObject[0]));
        } catch (KDException e) {
            result.put("success", Boolean.FALSE);
            result.put("message", e.getMessage());
            return result;
        }
        result.put("success", Boolean.TRUE);
        result.put("message", ResManager.loadKDString("同步供应商分级信息成功。", "PbdSupplierGradeServiceImp_0",
                "bd-pbd-common", new Object[0]));
        return result;
    }

    /**
     * A null id appears as the text null in the key.
     */
    private String buildKey(Object org, Object bdsupplier, Object category) {
        return org + "_" + bdsupplier + "_" + category;
    }
}
