/*
 * Checks each sort-rule row of a match-out rule on save and adds a separate error for each broken
 * rule. A custom sort type needs a non-blank custom order. Overall match is allowed only on the
 * row with seq 1, and not on a row whose empty-value-first setting is "B". A row with seq 2 that
 * sets overall match and "B" therefore gets two errors.
 */
package kd.bd.sbd.validator;

import kd.bd.sbd.utils.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 描述: 匹配出库规则保存时,需要对排序规则的行进行校验
 */
public class MatchoutRuleSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            this.validEntry(extendedDataEntity);
        }
    }

    private void validEntry(ExtendedDataEntity extendedDataEntity) {
        DynamicObject rule = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entries = rule.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entries) {
            // The seq is boxed as an Integer, and the comparison with 1 below unboxes it, so the
            // check compares values rather than references.
            Integer seq = entry.getInt("seq");
            String type = entry.getString("type");
            String customorder = entry.getString("customorder");
            if ("custom".equals(type) && StringUtils.isBlank(customorder)) {
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                                "排序规则第%d行的排序方式设置为自定义时，自定义排序字段内容不能为空。", "MatchoutRuleSaveValidator_0", "bd-sbd-opplugin"),
                        seq));
            }
            // 是否整体匹配
            Boolean overallmatch = entry.getBoolean("overallmatch");
            String valueouttype = entry.getString("valueouttype");
            // Both checks inside apply only to rows marked for overall match. Rows without it are
            // not checked for position or for valueouttype.
            if (overallmatch) {
                if (seq != 1) {
                    this.addErrorMessage(extendedDataEntity,
                            String.format(ResManager.loadKDString("排序规则只有第1行允许设置为整体匹配。",
                                    "MatchoutRuleSaveValidator_1", "bd-sbd-opplugin"), seq));
                }
                // 空值优先出库
                if ("B".equals(valueouttype)) {
                    this.addErrorMessage(extendedDataEntity,
                            String.format(ResManager.loadKDString("排序规则第%d行设置为空值优先出库时，不允许设置为整体匹配。",
                                    "MatchoutRuleSaveValidator_2", "bd-sbd-opplugin"), seq));
                }
            }
        }
    }
}
