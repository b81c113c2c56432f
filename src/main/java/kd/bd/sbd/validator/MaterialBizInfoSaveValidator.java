/*
 * Rejects, on save, material business info whose master material has configproperties "3", the
 * feature-part setting. Entities with no master material are skipped.
 */
package kd.bd.sbd.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * <p>zh_CN:物料业务信息新增保存校验器</p>
 * <p>en_US:Material service information added to save validator</p>
 *
 * @see AbstractValidator
 */
public class MaterialBizInfoSaveValidator extends AbstractValidator {

    /**
     * Names the reference from the business info to its master material, which holds the
     * configuration property being checked.
     */
    private static final String PROP_MASTERID = "masterid";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            materialConfigPropChecking(dataEntity);
        }

    }

    private void materialConfigPropChecking(ExtendedDataEntity dataEntity) {
        DynamicObject material = dataEntity.getDataEntity().getDynamicObject(PROP_MASTERID);
        if (material == null) {
            return;
        }
        String materialNumber = material.getString("number");
        final String configproperties = material.getString("configproperties");
        //不能为特征件
        if ("3".equals(configproperties)) {
            String msg = String.format(ResManager.loadKDString("配置属性为特征件，不允许生成业务信息。", "MaterialBizInfoSaveValidator_16", "bd-sbd-opplugin"), materialNumber);
            addErrorMessage(dataEntity, msg);
        }
    }
}
