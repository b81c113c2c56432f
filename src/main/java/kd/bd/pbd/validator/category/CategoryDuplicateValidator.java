/*
 * Rejects records whose combination of creating organization, category and material repeats,
 * either within the batch being validated or against stored records of the same entity. validate
 * first keys each batch row with makeRowKey and flags later repeats. The first row for each key
 * supplies the id sets for one database query, and each returned row is matched back by the same
 * key. addErrorMessage turns a match into a category or material message, chosen by the row's
 * type.
 */
package kd.bd.pbd.validator.category;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>品类/物料重复校验器</p>
 *
 */
public class CategoryDuplicateValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Holds the first entity seen for each key; later rows with the same key are reported
        // rather than stored, so only the first of a repeated combination is compared with stored
        // data below.
        Map<String, ExtendedDataEntity> baseDataMap = new HashMap<>(16);
        // The three id sets are filled only from first occurrences and become separate IN
        // conditions in the query.
        Set<Long> categoryIdSets = new HashSet<>(16);
        Set<Long> materialIdSets = new HashSet<>(16);
        Set<Long> createOrgSets = new HashSet<>(16);
        // 本次校验的数据之间查重
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject row = dataEntity.getDataEntity();
            String type = row.getString("type");
            String billName = row.getDataEntityType().getDisplayName().getLocaleValue();
            String rowKey = this.makeRowKey(row.getLong("createorg_id"), row.getLong("category_id"),
                    row.getLong("material_id"));
            // Example: two rows both with org 1, category 5, material 0 give key "1-5-0"; the
            // second is reported here, and the first stays in the map.
            if (baseDataMap.containsKey(rowKey)) {
                this.addErrorMessage(type, row, dataEntity, billName);
            } else {
                categoryIdSets.add(row.getLong("category_id"));
                materialIdSets.add(row.getLong("material_id"));
                createOrgSets.add(row.getLong("createorg_id"));
                baseDataMap.put(rowKey, dataEntity);
            }
        }
        // 与已有数据查重
        if (baseDataMap.size() > 0) {
            // 加载状态为已提交、已审核的已有数据
            QFilter qFilter = new QFilter("status", "in", new String[]{"C", "B"});
            // Each id set is filtered on its own, so the query can return combinations not present
            // in the batch, such as one row's org with another row's category; the key lookup
            // below discards those.
            qFilter.and("createorg", "in", createOrgSets);
            qFilter.and("category", "in", categoryIdSets);
            qFilter.and("material", "in", materialIdSets);
            // try-with-resources closes the DataSet after iteration; a query failure is not caught
            // and leaves validate.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    this.getEntityKey(), "id,type,category,material,createorg", new QFilter[]{qFilter},
                    null)) {
                for (Row row : dataSet) {
                    String rowKey = this.makeRowKey(row.getLong("createorg"), row.getLong("category"),
                            row.getLong("material"));
                    ExtendedDataEntity entity = baseDataMap.get(rowKey);
                    if (entity != null) {
                        DynamicObject dataEntity = entity.getDataEntity();
                        String type = dataEntity.getString("type");
                        String billName = dataEntity.getDataEntityType().getDisplayName().getLocaleValue();
                        Long rowId = row.getLong("id");
                        long entityId = dataEntity.getLong("id");
                        // A stored row with the entity's own id is the same record, so it must not
                        // count as its own duplicate.
                        if (rowId.longValue() == entityId) {
                            continue;
                        }
                        // Every other matching stored row adds one message, so several stored
                        // duplicates give several messages for the same entity.
                        this.addErrorMessage(type, dataEntity, entity, billName);
                    }
                }
            }
        }
    }

    /**
     * 添加错误信息
     *
     * @param type       类型
     * @param row        当前行对象
     * @param dataEntity 数据行对象
     * @param billName   单据名称
     */
    private void addErrorMessage(String type, DynamicObject row, ExtendedDataEntity dataEntity, String billName) {
        // Names are read through the category and material references; a type other than "1" or
        // "2", or a blank name for the matching type, adds no message at all.
        String categoryName = row.getString("category.name");
        String materialName = row.getString("material.name");
        if ("1".equals(type) && StringUtils.isNotBlank(categoryName)) {
            // This two-argument call is the inherited AbstractValidator method, not this private
            // overload; the format fills in the item name, the entity's display name and the
            // current operation name.
            addErrorMessage(dataEntity, String.format(
                    ResManager.loadKDString("品类：“%1$s”已在“%2$s”中，不允许重复“%3$s”。",
                            "PbdStrategySubmitValidator_0", "bd-pbd-opplugin", new Object[0]),
                    categoryName, billName, getOperationName()));
        } else if ("2".equals(type) && StringUtils.isNotBlank(materialName)) {
            addErrorMessage(dataEntity, String.format(
                    ResManager.loadKDString("物料：“%1$s”已存在“%2$s”中，不允许重复“%3$s”。",
                            "PbdStrategySubmitValidator_1", "bd-pbd-opplugin", new Object[0]),
                    materialName, billName, getOperationName()));
        }
    }

    /**
     * 数据行唯一key
     *
     * @param createorgId 创建组织id
     * @param categoryId  品类id
     * @param materialId  物料id
     * @return 唯一key
     */
    private String makeRowKey(long createorgId, long categoryId, long materialId) {
        // Example: org 100, category 200, material 0 give "100-200-0"; the dashes keep (1, 23, 4)
        // and (12, 3, 4) from producing the same key.
        return createorgId + "-" + categoryId + "-" + materialId;
    }
}
