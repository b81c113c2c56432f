/*
 * Blocks deletion of addresses that are both customer-added and delivery addresses, unless the
 * operation passes ischeck as "false".
 */
package kd.bd.master.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class AddressDeleteOpValidator extends AbstractValidator {
    @SuppressWarnings("unused")
	@Override
    public void validate() {
    	// The check is skipped only when the variable exists and equals the string "false"; any
    	// other value, or none, runs it.
    	if(this.getOption().containsVariable("ischeck") && "false".equals(this.getOption().getVariableValue("ischeck"))) {
    		return;
    	};
    	StringBuilder errorinfo = null;
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
        	errorinfo = new StringBuilder();
        	// Both flags must be true; an address with just one of them is left unblocked.
        	if(dataEntity.getDataEntity().getBoolean("iscustomeradd") && dataEntity.getDataEntity().getBoolean("isdeliveryaddress")) {
    			errorinfo.append(ResManager.loadKDString("数据来源为全渠道云，请在“全渠道云>渠道客户中心>渠道信息>渠道收货地址”中进行删除。", "AddressDeleteOpValidator_1", "bd-master-opplugin", new Object[0]));
    	        this.addErrorMessage(dataEntity, errorinfo.toString());
        	}
        }
    }
}
