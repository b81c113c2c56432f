/*
 * Runs the shared customer-and-supplier save checks, then customer-specific ones: the
 * internal-company parameter, per-entity defaults and internal-company flag, group validity, the
 * leaf-group rule and tax certificates.
 */
package kd.bd.master.validator;

import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 客户--保存校验器（废弃）
 **/
@SdkDeprecated
public class CustomerSaveValidator extends CustomerAndSupplierSaveValidator {

    @Override
    public void validate() {
        super.validate();
        checkInternalCompanyByParam("bd_customer");

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            checkDefault(dataEntity);
            checkChkisInternalCompany(dataEntity, "bd_customer");
        }
        // checkGroupNew needs the group ids returned here, so this order must stay.
        Set<Long> groupIds = checkGroupEffective(this.dataEntities);
        checkGroupNew(this.dataEntities, groupIds);
        checkTaxCertificate();
    }
}
