/*
 * Blocks un-auditing of material accounting info when a material still has opening data or
 * activity in the current period. Entities are first grouped by control strategy, with "7" keyed
 * by creating org and "5" as a flat set. One CalBalanceValidator.getNotZeroBalMaterial call
 * returns the flagged keys, and a second pass over the same entities adds a fatal error for each
 * match.
 */
package kd.bd.assistant.plugin.cal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.assistant.cal.CalBalanceValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料核算信息反审核校验：物料有期初数据或当期已发生业务时不允许反审核。
 */
public class MaterialCalInfoUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        // 是否开启校验：参数值为 false 时跳过校验。
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("cal_dbparam",
                new QFilter("key", "=", "calinfo_unaudit_check").and("value", "=", "false").toArray());
        // A cached parameter row whose value is "false" switches the whole check off, so nothing
        // is collected or queried.
        if (dynamicObject != null) {
            return;
        }
        // 收集：共享物料。
        Set<Long> pubMaterialIds = new HashSet<>(16);
        // 收集：按创建组织分组的私有物料。
        Map<Long, Set<Long>> privateOrg2MaterialIds = new HashMap<>(16);
        // Entities with any strategy other than "7" or "5" are left out of both collections, and
        // so are never flagged.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String ctrlstrategy = info.getString("ctrlstrategy");
            Long masterid = info.getLong("masterid_id");
            Long createorgid = info.getLong("createorg_id");
            if ("7".equals(ctrlstrategy)) {
                Set<Long> materialids = privateOrg2MaterialIds.computeIfAbsent(createorgid, k -> new HashSet<>(4));
                materialids.add(masterid);
            } else if ("5".equals(ctrlstrategy)) {
                pubMaterialIds.add(masterid);
            }
        }
        // Private matches are found by a string key "createorg#masterid", e.g. org 100 and
        // material 200 give "100#200"; shared matches by the bare Long masterid.
        Set<Object> materialIdOrgIds = CalBalanceValidator.getNotZeroBalMaterial(pubMaterialIds, privateOrg2MaterialIds);
        // The "%1$s" placeholder is filled with the material number via String.format.
        String errmsg = ResManager.loadKDString("%1$s：物料有期初数据或者当期已发生业务，不允许修改。", "MaterialCalInfoUnAuditValidator_0", "bd-assistant-opplugin");
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String ctrlstrategy = info.getString("ctrlstrategy");
            Long masterid = info.getLong("masterid_id");
            DynamicObject material = info.getDynamicObject("masterid");
            String matNum = material.getString("number");
            Long createorgid = info.getLong("createorg_id");
            // Because the set holds Objects, a shared Long id never equals a private "org#id"
            // string, so the two lookups cannot cross-match.
            if ("7".equals(ctrlstrategy)
                    && materialIdOrgIds.contains(createorgid + "#" + masterid)) {
                // 私用物料
                this.addFatalErrorMessage(dataEntity, String.format(errmsg, matNum));
            } else if ("5".equals(ctrlstrategy) && materialIdOrgIds.contains(masterid)) {
                // 共享物料
                this.addFatalErrorMessage(dataEntity, String.format(errmsg, matNum));
            }

        }
    }
}
