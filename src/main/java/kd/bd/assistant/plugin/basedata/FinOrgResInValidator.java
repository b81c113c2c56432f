/*
 * For each bank being imported, loads a bd_finorginfo record whose name equals the bank's
 * localized name. When that record's enable is "0", it adds an error made of a localized word for
 * disabled followed by the bank name.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FinOrgResInValidator extends AbstractValidator {

    public static final String BOS_BD_OPPLUGIN = "bos-bd-opplugin";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            String name = dataEntity.getDataEntity().getLocaleString("name").getLocaleValue();
            String unionNumber = dataEntity.getDataEntity().getString("union_number");
            String selectFields = "id, enable";
            String disabled = ResManager.loadKDString("禁用的", "FinOrgResInValidator_0", BOS_BD_OPPLUGIN);

            // The lookup matches on name only, not on the bebank link or the organization type.
            DynamicObject finOrgInfo = BusinessDataServiceHelper.loadSingle("bd_finorginfo", selectFields, new QFilter[] {new QFilter("name", "=", name)});
            // No matching record, or a record with any other enable value, lets the bank pass.
            if (finOrgInfo != null && "0".equals(finOrgInfo.getString("enable"))) {
                addErrorMessage(dataEntity, disabled + name);
            }
        }
    }
}
