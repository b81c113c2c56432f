/*
 * Registers a disable validator and a group data validator for the operation.
 */
package kd.bd.master;

import kd.bd.master.validator.GroupDataValidator;
import kd.bd.master.validator.GroupDisableValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * @Description 分组停用插件
 */
public class GroupDisablePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        GroupDisableValidator validator = new GroupDisableValidator();
        // The entity name of the running operation reaches both validators, one through a setter
        // and one through its constructor, so both check the same entity.
        String entityKey = billEntityType.getName();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
        GroupDataValidator groupDataValidator = new GroupDataValidator(entityKey);
        e.addValidator(groupDataValidator);
    }
}
