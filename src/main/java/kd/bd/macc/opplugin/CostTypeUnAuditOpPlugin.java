/*
 * Adds CostTypeUnAuditValidator to the cost-type unaudit operation, after whatever validators the
 * base class registers.
 */
package kd.bd.macc.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 成本类型反审核操作插件
 */
public class CostTypeUnAuditOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CostTypeUnAuditValidator());
    }

}
