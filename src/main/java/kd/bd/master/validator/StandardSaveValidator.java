/*
 * Blocks the operation for one preset record per base data kind: the kind comes from the entity
 * type name, and an entity whose key matches that kind's preset id gets an error.
 */
package kd.bd.master.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class StandardSaveValidator extends AbstractValidator {

    public static final String PROP_SUPPLIER = "supplier";
    public static final String PROP_CUSTOMER = "customer";
    public static final String PROP_MATERIAL = "material";

    @Override
    public void validate() {
        DynamicObject baseData = null;
        for (ExtendedDataEntity dynamicObject : this.dataEntities) {
            baseData = dynamicObject.getDataEntity();
            String entity = baseData.getDataEntityType().getName();
            String value = "";
            // Checked in this order, so a type name containing two of these words uses the first
            // match's id.
            if (entity.contains(PROP_SUPPLIER)) {
                value = "716529547008326656"; //预置数据供应商
            } else if (entity.contains(PROP_CUSTOMER)) {
                value = "712984405228187648"; //预置数据的客户
            } else if (entity.contains(PROP_MATERIAL)) {
                value = "730148448254487552"; //预置数据的物料
            }
            if (value.equals(baseData.getPkValue().toString())) {
                addErrorMessage(dynamicObject, ResManager.loadKDString("预置数据不允许执行此操作。", "StandardSaveValidator_0", "bd-master-opplugin"));
            }
        }
    }
}
