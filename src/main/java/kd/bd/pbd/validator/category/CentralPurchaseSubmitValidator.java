/*
 * Checks each bill's purchase-organization entries. It requires entries when classtype is "1",
 * rejects repeated biztype values, rejects entries whose organization scheme has a different
 * biztype, and rejects mixing the unlimited process type with other types. The repeat and mixing
 * checks are skipped when the operation option carries a "customValidator" variable; the other two
 * always run.
 */
package kd.bd.pbd.validator.category;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.pbd.enums.CentralBizTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * <p>集中采购提交校验器</p>
 *
 */
public class CentralPurchaseSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        Map<String, String> variables = this.getOption().getVariables();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity rowDataEntity : dataEntities) {
            // Created per bill, so repeated biztypes are only detected within one bill's entries;
            // it also collects the distinct biztypes for the final conflict check.
            Set<String> typeSets = new HashSet<>();
            DynamicObject dataEntity = rowDataEntity.getDataEntity();
            DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
            String classtype = dataEntity.getString("classtype");
            // 分类类型为1时，采购组织分录必须录入
            if ("1".equals(classtype) && entryentity.size() == 0) {
                // Only classtype "1" requires entries; bills of other classtypes with no entries
                // still pass, and the loop below then does nothing.
                addErrorMessage(rowDataEntity, ResManager.loadKDString("请维护采购组织分录。", "CentralPurchaseSubmitValidator_5", "bd-pbd-opplugin", new Object[0]));
            }
            for (DynamicObject entity : entryentity) {
                String biztype = entity.getString("biztype");
                DynamicObject orgSch = entity.getDynamicObject("orgsch");
                // contains is checked before the add at the end of the loop, so each repeat after
                // the first reports once; three entries with the same biztype give two messages.
                if (typeSets.contains(biztype) && !variables.containsKey("customValidator")) {
                    // 流程分类必须唯一
                    addErrorMessage(rowDataEntity,
                            String.format(ResManager.loadKDString("流程分类为“%1$s”的数据存在多行，请修改。", "CentralPurchaseSubmitValidator_0", "bd-pbd-opplugin", new Object[0]), CentralBizTypeEnum.getNameByValue(biztype)));
                }
                // An entry without a scheme skips this comparison; otherwise the scheme's biztype
                // must equal the entry's.
                if (orgSch != null && !StringUtils.equals(orgSch.getString("biztype"), biztype)) {
                    // 采购组织方案业务流程分类不一致
                    addErrorMessage(rowDataEntity,
                            ResManager.loadKDString("采购组织方案对应的流程分类与当前单据流程分类不一致，请修改。",
                                    "CentralPurchaseSubmitValidator_6", "bd-pbd-opplugin", new Object[0]));
                }
                typeSets.add(biztype);
            }
            // 流程分类-不限、流程分类-寻源/采购执行，冲突
            if (typeSets.contains(CentralBizTypeEnum.UN_LIMIT.getVal()) &&
                    entryentity.size() > 1 && typeSets.size() > 1 &&
                    !variables.containsKey("customValidator")) {
                // Example: one entry with the unlimited type and one with another type give size 2
                // and two distinct types, so this fires; two unlimited entries leave one distinct
                // type and are reported only by the repeat check.
                addErrorMessage(rowDataEntity,
                        ResManager.loadKDString("流程分类“不限”与流程分类“寻源/采购执行”的采购组织方案值，存在冲突，请修改。", "CentralPurchaseSubmitValidator_7", "bd-pbd-opplugin", new Object[0]));
            }
        }
    }
}
