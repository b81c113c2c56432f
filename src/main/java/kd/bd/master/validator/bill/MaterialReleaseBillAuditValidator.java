/*
 * Checks each bill before audit and rejects it if its control strategy is empty, or if any entry
 * row's template material carries a different control strategy. It reads the inherited
 * dataEntities array and reports problems per entity through addErrorMessage.
 */
package kd.bd.master.validator.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;

import java.util.Objects;

public class MaterialReleaseBillAuditValidator extends AbstractValidator {
    
    @Override
    public void validate() {
        // With no entities passed there is nothing to check, so the method returns without
        // messages.
        if (dataEntities == null || dataEntities.length <= 0) {
            return;
        }
        DynamicObject bill = null;
        String ctrlstrategy = null;
        for (ExtendedDataEntity entity : dataEntities) {
            bill = entity.getDataEntity();

            // 如果管控策略为空，则报错
            ctrlstrategy = bill.getString("ctrlstrategy");
            // An empty strategy does not stop the row loop, so the rows are still compared against
            // that empty value.
            if (StringUtils.isEmpty(ctrlstrategy)) {
                this.addErrorMessage(entity, ResManager.loadKDString("管控策略不能为空。", "MaterialReleaseBillAuditValidator_1", "bd-master-opplugin", new Object[0]));
            }

            // 如果分录模版物料的管控策略与单据的管控策略不一致，则报错
            DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("billentry");
            if (billentrys != null && billentrys.size() > 0) {
                DynamicObject tmpmaterial = null;
                for (DynamicObject material : billentrys) {
                    tmpmaterial = material.getDynamicObject("templatematerial");
                    // Rows without a template material are skipped rather than reported.
                    if (tmpmaterial == null) {
                        continue;
                    }
                    // The comparison is exact and case-sensitive. Each mismatched row adds its own
                    // message, so a bill with three mismatched rows gets three identical errors.
                    if (!Objects.equals(ctrlstrategy, tmpmaterial.getString("ctrlstrategy"))) {
                        this.addErrorMessage(entity, ResManager.loadKDString("分录行模版物料和单据模版物料的管控策略必须相同。", "MaterialReleaseBillAuditValidator_2", "bd-master-opplugin", new Object[0]));
                    }
                }
            }
        }
    }

}
