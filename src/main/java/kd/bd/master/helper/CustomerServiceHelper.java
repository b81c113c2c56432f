/*
 * Fills defaults on a customer before it is used: it links the invoice, delivery and payment
 * customer fields to the customer itself, or clears them, according to bizfunction codes, then
 * sets a default status and flags internal companies.
 */
package kd.bd.master.helper;

import kd.bd.master.consts.CustomerStatusConst;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 
 * 功能描述：客户服务辅助类
 *
 */
public class CustomerServiceHelper {
    
    /**
     * 设置客户必填信息
     * 
     * @param obj 客户
     * @param customerPk 客户主键
     */
	@SdkDeprecated
    public static void setCustomerRequiredFields(DynamicObject obj , String customerPk) {
        
        // The three blocks work alike: if the customer's bizfunction contains the code and the
        // reference is empty, the reference is set to customerPk by id; otherwise a referenced
        // customer whose own bizfunction lacks that code is cleared.
        if(!StringUtils.isEmpty(obj.getString("bizfunction")) && obj.getString("bizfunction").contains("2") 
                && obj.getDynamicObject("invoicecustomerid") == null){            
            obj.set("invoicecustomerid_id" ,  customerPk);
        } else if(obj.getDynamicObject("invoicecustomerid") != null && !obj.getDynamicObject("invoicecustomerid").getString("bizfunction").contains("2")) {
            obj.set("invoicecustomerid" ,  null);
        }
        if(!StringUtils.isEmpty(obj.getString("bizfunction")) && obj.getString("bizfunction").contains("4") 
                && obj.getDynamicObject("delivercustomerid") == null){           
            obj.set("delivercustomerid_id" ,  customerPk);
        } else if(obj.getDynamicObject("delivercustomerid") != null && !obj.getDynamicObject("delivercustomerid").getString("bizfunction").contains("4")){
            obj.set("delivercustomerid" ,  null);
        }
        if(!StringUtils.isEmpty(obj.getString("bizfunction")) && obj.getString("bizfunction").contains("3") 
                 && obj.getDynamicObject("paymentcustomerid") == null){          
            obj.set("paymentcustomerid_id" ,  customerPk);
        } else if(obj.getDynamicObject("paymentcustomerid") != null && !obj.getDynamicObject("paymentcustomerid").getString("bizfunction").contains("3")){
            obj.set("paymentcustomerid" ,  null);
        }
        // 客户状态默认为正常
        if(obj.getDynamicObject("customerstatus") == null){
            // The status is loaded from cache by the constant's id in bd_customerstatus.
            DynamicObject defaultCusSatus = BusinessDataServiceHelper.loadSingleFromCache(CustomerStatusConst.CUSTOMERSTATUS_NORMAL, "bd_customerstatus");
            obj.set("customerstatus" , defaultCusSatus);
        }
        if(obj.getDynamicObject("internal_company") != null && !obj.getBoolean("chkisinternalcompany")){
            // Setting internal_company forces the checkbox on; this method never switches it off.
            obj.set("chkisinternalcompany" , true);
        }
    }
}
