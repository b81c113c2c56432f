/*
 * Registers a GroupDataSaveValidator on group save and passes it the name of the entity being
 * operated on, taken from billEntityType.
 */
package kd.bd.master;

import kd.bd.master.validator.GroupDataSaveValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * @Description 分组保存插件
 */
public class GroupSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new GroupDataSaveValidator(billEntityType.getName()));
    }
}
