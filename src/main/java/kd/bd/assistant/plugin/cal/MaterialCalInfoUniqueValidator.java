/*
 * Rejects private material accounting info (strategy "7") when globally shared info (strategy "5")
 * already exists for the same material. Private entities are indexed by material id. A single
 * query then fetches the shared records for those ids, and each returned row flags every private
 * entity of that material.
 */
package kd.bd.assistant.plugin.cal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料核算信息【私有】：已存在全局共享的核算信息时不允许创建。
 */
public class MaterialCalInfoUniqueValidator extends AbstractValidator {
    @Override
    public void validate() {
        // 收集：私有核算信息的物料。
        Set<Long> masterids = new HashSet<>(16);
        // 收集：按物料分组的私有核算信息。
        Map<Long, Set<ExtendedDataEntity>> masterid2InfoMap = new HashMap<>(16);
        // Several private entities can share one material, so the map holds a set per masterid.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String ctrlstrategy = info.getString("ctrlstrategy");
            Long masterid = info.getLong("masterid_id");
            if ("7".equals(ctrlstrategy)) {
                masterids.add(masterid);
                Set<ExtendedDataEntity> set = masterid2InfoMap.computeIfAbsent(masterid, k -> new HashSet<>(4));
                set.add(dataEntity);
            }
        }
        // With no private entities there is nothing to check, and skipping here avoids an "in"
        // filter over an empty set.
        if (masterids.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("ctrlstrategy", "=", "5");
        filter.and("masterid", "in", masterids);
        // Only the masterid column is read, since it is all that is needed to look up the waiting
        // entities.
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialcalinfo", "masterid", filter.toArray(), null);
        try (ds) {
            // Each returned masterid came from the collected set, so the map lookup finds the
            // entities gathered for it; try-with-resources closes the DataSet.
            for (Row row : ds) {
                Long masterid = row.getLong("masterid");
                Set<ExtendedDataEntity> set = masterid2InfoMap.get(masterid);
                for (ExtendedDataEntity extendedDataEntity : set) {
                    this.addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("已经存在全局共享的物料核算信息。", "MaterialCalInfoUniqueValidator_0", "bd-assistant-opplugin"));
                }
            }
        }

    }
}
