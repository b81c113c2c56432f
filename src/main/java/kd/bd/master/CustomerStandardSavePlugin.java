/*
 * Customer version of the group-standard save plugin. orgPermChangeCheck loads the given
 * customers, sets both createorg and org to the given org, runs the bd_customer save with
 * bdCtrl_skipValidation set to "1", and returns the messages getMessage takes from the result.
 * handleModify runs the parent's handling and then repoints invoice, deliver and payment customer
 * links that equal masterid to the record's own pk. It also clears each linkman's associated
 * address and writes the record with SaveServiceHelper.update.
 */
package kd.bd.master;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
* 
* 客户标准保存插件
*
*/
public class CustomerStandardSavePlugin extends GroupstandardSavePlugin{
	private static final long serialVersionUID = 1L;

	/**
	 * 检查客户组织权限变更是否影响业务数据
	 */
	public Map<Long, String> orgPermChangeCheck(List<Long> ids, DynamicObject org) {
		DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("bd_customer"));
		for (DynamicObject data : load) {
			data.set("createorg", org);
			data.set("org", org);
		}
		OperateOption option = OperateOption.create();
		option.setVariableValue("bdCtrl_skipValidation", "1");
		// 批量保存
		OperationResult executeOperate = OperationServiceHelper.executeOperate("save","bd_customer", 
                load, option);
		// 返回操作结果
		Map<Long, String> messages = getMessage(executeOperate);
		return messages;
	}

	public boolean checkNeedCustomData(String entityType, DynamicObject dataInfo) {
		// Customers never need custom data under this check.
		return false;
	}

	@Override
	public boolean handleModify(DynamicObject dataInfo) {
		super.handleModify(dataInfo);
		
		// 内码相同则更新为pkValue
		Long masterid = dataInfo.getLong("masterid");
		DynamicObject invoicecustomer = dataInfo.getDynamicObject("invoicecustomerid");
		DynamicObject delivercustomer = dataInfo.getDynamicObject("delivercustomerid");
		DynamicObject paymentcustomer = dataInfo.getDynamicObject("paymentcustomerid");
		// Example: with masterid 5001, an invoice customer id of 5001 and a record pk of 7002,
		// invoicecustomerid_id becomes 7002. A link to any other customer is left as it is.
		if (invoicecustomer != null && masterid.equals(invoicecustomer.getLong("id"))){
			dataInfo.set("invoicecustomerid_id", dataInfo.getPkValue());
		}
		if (delivercustomer != null && masterid.equals(delivercustomer.getLong("id"))){
			dataInfo.set("delivercustomerid_id", dataInfo.getPkValue());
		}
		if (paymentcustomer != null && masterid.equals(paymentcustomer.getLong("id"))){
			dataInfo.set("paymentcustomerid_id", dataInfo.getPkValue());
		}
		// 客户联系人分录数据：清空联系人关联的地址
		DynamicObjectCollection linkmans = dataInfo.getDynamicObjectCollection("entry_linkman");
		if (linkmans != null && linkmans.size() > 0) {
			for (int i = 0; i < linkmans.size(); i++) {
				if (linkmans.get(i).getDynamicObject("associatedaddress") != null) {
					linkmans.get(i).set("associatedaddress", null);
				}
			}
		}
		
		// Changes from the parent call and from this method are written straight through update,
		// and true is returned whatever happened.
		SaveServiceHelper.update(dataInfo);
		return true;
	}
}
