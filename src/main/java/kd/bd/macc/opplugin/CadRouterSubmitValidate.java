/*
 * On the submit operation only, checks each router that has a material. The name must be filled,
 * and when the material uses auxiliary properties and any of its auxiliary property rows affects
 * price, the router's auxiliary property must be set. Records without data or without a material
 * are skipped.
 */
package kd.bd.macc.opplugin;

import kd.bd.sbd.business.pdm.helper.MaterialHelper;
import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bd.sbd.utils.pdm.mftbom.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 功能描述 工艺路线 提交校验规则
 *
 */

public class CadRouterSubmitValidate extends AbstractValidator {

    public void validate() {
        String operate = this.getOperateKey();
        ExtendedDataEntity[] objs = this.getDataEntities();

        if (objs == null || objs.length <= 0) {
            return;
        }

        // Any other operation key passes without checks, even though the validator runs.
        if ("submit".equalsIgnoreCase(operate)) {
            for (ExtendedDataEntity obj : objs) {
                DynamicObject dataEntity = obj.getDataEntity();
                if (dataEntity == null) {
                    continue;
                }
                DynamicObject material = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(dataEntity, "material");
                if (material == null) {
                    continue;
                }

                // 工艺路线名称
                if (CadEmptyUtils.isEmpty(dataEntity.getString("name"))) {
                    this.addErrorMessage(obj,
                            String.format(ResManager.loadKDString("工艺路线名称不能为空。",
                            "CadRouterSubmitValidate_0", "bd-macc-opplugin")));
                    // A missing name ends the checks for this record, so it gets at most one
                    // message per submit.
                    continue;
                }

                // 影响价格辅助属性非空校验
                Boolean isUseAuxpty = MaterialHelper.isUseAuxpty(material);
                Boolean isAffectPricesForAuxpty = isAffectPricesForAuxpty(material);
                // Both conditions must hold; a material that uses auxiliary properties but has no
                // price-affecting row does not require the property.
                if (isUseAuxpty && isAffectPricesForAuxpty && dataEntity.get("auxproperty") == null) {
                    this.addErrorMessage(obj,
                            String.format(ResManager.loadKDString("物料编号“%s”启用了辅助属性，影响价格的辅助属性必录。",
                            "CadRouterSubmitValidate_2", "bd-macc-opplugin"),
                                    DynamicObjDataUtil.getDynamicObjectStringData(material, "number")));
                }
            }
        }
    }

    /**
     * Returns true at the first row flagged isaffectprice; an empty auxptyentry collection gives
     * false.
     */
    private Boolean isAffectPricesForAuxpty(DynamicObject material) {
        DynamicObjectCollection isaffectprices = material.getDynamicObjectCollection("auxptyentry");
        for (DynamicObject price : isaffectprices) {
            if (price.getBoolean("isaffectprice")) {
                return true;
            }
        }
        return false;
    }
}
