/*
 * Checks material business-info records when they are submitted. For each entity it runs three
 * checks in turn. It rejects a material whose configproperties is "3". It adds a message when the
 * sales or purchase unit is not in the material's list of allowed units. For sales-info entities
 * only, it rejects turning on delivery or return inspection while the material's inspection switch
 * is off. Each check reads the material from masterid and returns quietly when it is null.
 */
package kd.bd.sbd.validator;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 物料业务信息标准校验器
 *
 */
public class MaterialBizInfoSubmitValidator extends AbstractValidator {

    /**
     * Every check reads the material that the business-info record belongs to from this property.
     */
    private static final String PROP_MASTERID = "masterid";//物料主数据
    
    public static final String BD_MATERIALPURCHASEINFO = "bd_materialpurchaseinfo"; // 采购信息
    /**
     * When the entity's type name equals this value, the unit check uses salesunit and the
     * inspection check runs.
     */
    public static final String BD_MATERIALSALINFO = "bd_materialsalinfo"; // 销售信息 
    
    /**
     * 需要的属性返回
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        // Only checkInspectCfg reads these two flags, so they are added here to make sure they are
        // loaded on the entity.
        preparePropertys.add("isdeliverinspect");
        preparePropertys.add("isreturninspect");
        return preparePropertys;
    }

    @Override
    public void validate() {
        // The checks run one after another and each adds its own message, so one entity can
        // collect several messages.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            materialConfigPropChecking(dataEntity);
            materialUnitChecking(dataEntity);
            DynamicObject bill = dataEntity.getDataEntity();
            if (BD_MATERIALSALINFO.equals(bill.getDataEntityType().getName())) {
                //销售信息，检查发货检验与退货检验是否维护
                checkInspectCfg(dataEntity);
            }
        }
    }

    /**
     * 物料配置属性校验
     */
    private void materialConfigPropChecking(ExtendedDataEntity dataEntity){
        DynamicObject material = dataEntity.getDataEntity().getDynamicObject(PROP_MASTERID);
        if(material == null) {
            return;
        }
        String materialNumber = material.getString("number");
        String configproperties = material.getString("configproperties");
        // The error text calls a configproperties value of "3" a feature part, and such a material
        // may not have business info.
        if ("3".equals(configproperties)) {
            addErrorMessage(dataEntity, String.format(
                ResManager.loadKDString("配置属性为特征件，不允许生成业务信息。", "MaterialBizInfoSaveValidator_16", "bd-sbd-opplugin", new Object[0]),
                materialNumber));
        }
    }
    
    /**
     * 对物料业务信息的计量单位进行校验
     */
    private void materialUnitChecking(ExtendedDataEntity dataEntity){
        DynamicObject entity =  dataEntity.getDataEntity();
        String dataEntityTypeName = entity.getDataEntityType().getName();
        DynamicObject matDO = entity.getDynamicObject(PROP_MASTERID);
        if(matDO == null) {
            return;
        }
        DynamicObject baseunitDO = matDO.getDynamicObject("baseunit");
        Long mid = matDO.getLong("id");
        Long buid = baseunitDO.getLong("id");
        DynamicObject unit = null;
        // Gets the unit ids the material may use, from the material id, its base unit id and "1".
        // The chosen sales or purchase unit must be one of these.
        List<Long> fixconunitlist = BaseDataServiceHelper.getAssistMUListResult(mid, buid, "1");
        boolean flag = false;
        // Any type name other than the sales one is treated as purchase info, so purchaseunit is
        // checked instead.
        if(StringUtils.equals(BD_MATERIALSALINFO,dataEntityTypeName)){
            unit = entity.getDynamicObject("salesunit");
            flag = true;
        } else {
            unit = entity.getDynamicObject("purchaseunit");
        }
        // If the allowed list is [10, 20] and the sales unit id is 30, the sales message is added.
        // Because flag decides which branch applies, at most one of the two unit messages can
        // fire.
        if(flag && !fixconunitlist.contains(unit.getLong("id"))){
            this.addMessage(dataEntity, String.format(
                ResManager.loadKDString("销售单位不在可用的计量单位范围内，请重新选择。", "MaterialBizInfoSubmitValidator_17", "bd-sbd-opplugin", new Object[0])));
        }
        if (!flag && !fixconunitlist.contains(unit.getLong("id"))) {
            this.addMessage(dataEntity, String.format(
                ResManager.loadKDString("采购单位不在可用的计量单位范围内，请重新选择。", "MaterialBizInfoSubmitValidator_18", "bd-sbd-opplugin", new Object[0])));
        }
    }

    /**
     * 开启"发货检验"或"退货检验"时，检查物料是否开启可质检
     */
    private void checkInspectCfg(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        DynamicObject material = bill.getDynamicObject(PROP_MASTERID);
        if(material == null) {
            return;
        }
        // The error needs inspection off on the material and at least one flag on. For example,
        // enableinspect false with isdeliverinspect true fails, while enableinspect true always
        // passes.
        if ((!material.getBoolean("enableinspect"))
            && (bill.getBoolean("isdeliverinspect")
                || bill.getBoolean("isreturninspect"))) {
            addErrorMessage(dataEntity, String.format(
                ResManager.loadKDString("开启“发货检验”或“退货检验”时，请先开启物料的“可质检”开关。", "MaterialBizInfoSubmitValidator_21", "bd-sbd-opplugin", new Object[0])));
        }
    }
}
