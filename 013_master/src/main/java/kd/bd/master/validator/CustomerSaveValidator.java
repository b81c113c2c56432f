package kd.bd.master.validator;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import kd.bd.master.helper.MasterDataHelper;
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
        Long num = Arrays.asList(this.dataEntities).stream().filter(de -> de.getDataEntity().getDynamicObject("internal_company") != null).count();
        Map<String, Object> paramMap = MasterDataHelper.loadAppParameterFromCache("15");
        if (paramMap != null && !paramMap.isEmpty()) {
            if ((paramMap.get("enableinternalcompany") != null && Boolean.parseBoolean(paramMap.get("enableinternalcompany").toString())) || paramMap.get("enableinternalcompany") == null) {
                checkInternalCompany(this.dataEntities, num, "bd_customer");
            }
        }

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            checkDefault(dataEntity);
            checkChkisInternalCompany(dataEntity, "bd_customer");
        }
        Set<Long> groupIds = checkGroupEffective(this.dataEntities);
        checkGroupNew(this.dataEntities, groupIds);
        checkTaxCertificate();
    }
}
