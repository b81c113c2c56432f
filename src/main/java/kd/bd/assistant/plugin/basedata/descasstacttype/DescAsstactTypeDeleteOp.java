/*
 * Rejects the deletion of any descriptive dimension record whose creating organization differs
 * from the organization passed in the operation option. onPreparePropertys asks for createorg to
 * be loaded so that the validator added in onAddValidators can read createorg_id from each entity
 * being deleted.
 */
package kd.bd.assistant.plugin.basedata.descasstacttype;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 说明性维度后台删除服务插件
 */
public class DescAsstactTypeDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The validator compares createorg_id, so this key must be loaded before validation runs.
        e.getFieldKeys().add("createorg");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AsstactTypeDeleteValidator());
    }

    static class AsstactTypeDeleteValidator extends AbstractValidator {

        @Override
        public void validate() {
            OperateOption option = this.getOption();
            // A row passes only when its createorg_id string equals this value exactly, for
            // example "100" against "100". A row whose createorg_id is null always gets the error.
            String deleteOrg = option.getVariableValue("deleteOrg");
            // 只允许删除本组织创建的数据
            for (ExtendedDataEntity entity : this.getDataEntities()) {
                DynamicObject value = entity.getDataEntity();
                String createOrg = value.getString("createorg_id");
                if (createOrg == null || !createOrg.equals(deleteOrg)) {
                    this.addErrorMessage(
                            entity,
                            ResManager.loadKDString("删除失败，非本组织创建的数据。",
                                    "DescAsstactTypeDeleteOp_0",
                                    "bd-assistant-opplugin", new Object[0]));
                }
            }
        }
    }
}
