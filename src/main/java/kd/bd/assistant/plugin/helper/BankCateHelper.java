/*
 * Finds the bank category for a bank. It first matches the first three characters of the trimmed
 * union number against category numbers through a cached lookup. If that finds nothing, it scans
 * all categories for one whose name appears inside the bank name.
 */
package kd.bd.assistant.plugin.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 银行类别：按联行号前三位（银行代码）匹配类别编码，匹配不到时按类别名称包含于行名匹配
 */
public class BankCateHelper {

    private static final String BD_BANKCATES = "bd_bankcates";

    public static DynamicObject findBankCate(String name, String unionNumber) {
        // A union number shorter than three characters after trimming goes straight to the name
        // match; " 102100099996 " looks up number "102".
        if (unionNumber != null && unionNumber.trim().length() >= 3) {
            DynamicObject bankCate = BusinessDataServiceHelper.loadSingleFromCache(BD_BANKCATES, "id,number,name,logo",
                    new QFilter("number", "=", unionNumber.trim().substring(0, 3)).toArray());
            if (bankCate != null) {
                return bankCate;
            }
        }
        if (name == null || name.isEmpty()) {
            return null;
        }
        // Returns the first category, in load order, whose non-empty name is contained in the bank
        // name; a null or empty bank name returns null before this scan.
        for (DynamicObject bankCate : BusinessDataServiceHelper.load(BD_BANKCATES, "id,number,name,logo", null)) {
            String cateName = bankCate.getString("name");
            if (cateName != null && !cateName.isEmpty() && name.contains(cateName)) {
                return bankCate;
            }
        }
        return null;
    }
}
