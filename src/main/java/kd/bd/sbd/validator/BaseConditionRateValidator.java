/*
 * When basis is "A", checks that the rate values of the entry rows add up to exactly 100. Other
 * basis values skip the check entirely.
 */
package kd.bd.sbd.validator;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 基本条件界面校验：
 * 收付基础为[比例] 时，[收款单比例]或[付款单比例] 之和 = %100
 *
 */
public class BaseConditionRateValidator extends AbstractValidator {
    private static final String PAYBASIS_RATE = "A";

    @Override
    public void validate() {

        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject entity = data.getDataEntity();
            String basis = (String) entity.get("basis");
            if (PAYBASIS_RATE.equals(basis)) {
                DynamicObjectCollection entry = entity.getDynamicObjectCollection("entry");
                Iterator<DynamicObject> iterator = entry.iterator();
                BigDecimal sum = BigDecimal.ZERO;
                while (iterator.hasNext()) {
                    DynamicObject dd = iterator.next();
                    BigDecimal rate = dd.getBigDecimal("rate");
                    // A null rate counts as zero, so an empty entry sums to 0 and fails.
                    if (rate != null) {
                        sum = sum.add(rate);
                    }
                }
                // compareTo ignores scale, so 100.00 passes. For example, rates 60 and 39.9 sum to
                // 99.9 and fail.
                if (BigDecimal.valueOf(100).compareTo(sum) != 0) {
                    this.addMessage(data, ResManager.loadKDString("“收款比例（%）”或“付款比例（%）”之和必须等于100%，请修改。", "BaseConditionRateValidator_0", "bd-sbd-opplugin", new Object[0]));
                }
            }
        }
    }
}
