/*
 * Fills in the required fields of a supplier object in place. For business-function codes 2, 3 and
 * 4 it links the invoicing, receiving or delivery supplier to supplierPk when that link is empty.
 * Otherwise it clears a linked supplier whose own bizfunction lacks the code. It then defaults
 * status, source and the internal-company flag.
 */
package kd.bd.master.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

public class SupplierServiceHelper {

    /**
     * 按业务职能补全或清空关联供应商，并设置供应商状态、来源及内部公司标识的默认值
     * 
     * @param obj 当前处理对象
     * @param supplierPk 供应商id
     * @param defaultSupSatus 供应商状态-默认
     */
    @SdkDeprecated
    public static void setSupplierRequiredFields(DynamicObject obj, String supplierPk,
        DynamicObject defaultSupSatus) {
        // contains is a substring test, so a bizfunction of "2,4" matches both code 2 and code 4
        // and fills both links.
        if (!StringUtils.isEmpty(obj.getString("bizfunction"))
            && obj.getString("bizfunction").contains("2")
            && obj.getDynamicObject("invoicesupplierid") == null) {// 开票单位
            // Written through the _id field, so only the supplier id string is set here.
            obj.set("invoicesupplierid_id", supplierPk);
        } else if (obj.getDynamicObject("invoicesupplierid") != null
            && !obj.getDynamicObject("invoicesupplierid").getString("bizfunction").contains("2")) {
            // Reached only when a link exists; a link that is already set and still carries the
            // code is left as is.
            obj.set("invoicesupplierid", null);
        }

        if (!StringUtils.isEmpty(obj.getString("bizfunction"))
            && obj.getString("bizfunction").contains("3")
            && obj.getDynamicObject("receivingsupplierid") == null) {// 收票单位
            obj.set("receivingsupplierid_id", supplierPk);
        } else if (obj.getDynamicObject("receivingsupplierid") != null
            && !obj.getDynamicObject("receivingsupplierid").getString("bizfunction").contains("3")) {
            obj.set("receivingsupplierid", null);
        }

        if (!StringUtils.isEmpty(obj.getString("bizfunction"))
            && obj.getString("bizfunction").contains("4")
            && obj.getDynamicObject("deliversupplierid") == null) {// 收货单位
            obj.set("deliversupplierid_id", supplierPk);
        } else if (obj.getDynamicObject("deliversupplierid") != null
            && !obj.getDynamicObject("deliversupplierid").getString("bizfunction").contains("4")) {
            obj.set("deliversupplierid", null);
        }

        // An existing status is kept; defaultSupSatus may itself be null.
        if (obj.getDynamicObject("supplier_status") == null) {// 供应商状态为空时取默认状态
            obj.set("supplier_status", defaultSupSatus);
        }

        // 供应商来源——默认“自建”
        if (StringUtils.isEmpty(obj.getString("source"))) {
            obj.set("source", "SELF");
        }

        // 已设置内部公司但未勾选内部公司标识时，勾选该标识
        if (obj.getDynamicObject("internal_company") != null
            && !obj.getBoolean("chkisinternalcompany")) {
            obj.set("chkisinternalcompany", Boolean.TRUE);
        }
    }
}
