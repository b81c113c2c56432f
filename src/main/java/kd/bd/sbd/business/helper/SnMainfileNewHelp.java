/*
 * Turns the serial number uniqueness range setting into a set of codes, and into the extra
 * grouping columns that match those codes.
 */
package kd.bd.sbd.business.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

/**
 * 序列号主档工具类：序列号编码唯一性范围
 */
public class SnMainfileNewHelp {

    /**
     * 唯一性范围（多选值",1,3,"）拆成编码：1 组织，2 物料，3 批号
     */
    public static Set<String> getSnUnqctrl(String sncheckrange) {
        Set<String> codes = new LinkedHashSet<>();
        if (sncheckrange != null) {
            // Splits on commas and drops blank pieces, keeping their order: ",1,3," gives {1, 3},
            // and null gives an empty set.
            for (String code : sncheckrange.split(",")) {
                if (!code.trim().isEmpty()) {
                    codes.add(code.trim());
                }
            }
        }
        return codes;
    }

    /**
     * 按唯一性范围追加的分组字段，每项以逗号开头；主档类型总在其中，与保存时的唯一性一致
     */
    public static String takeUniqueRange(ExtendedDataEntity dataEntity) {
        // Master file type always comes first. For example, range ",1,3," gives
        // ",t.fmasterfiletypeid,t.finvorgid,t.flotnumber". Codes other than 1, 2 and 3 add
        // nothing.
        StringBuilder fields = new StringBuilder(",t.fmasterfiletypeid");
        Set<String> codes = getSnUnqctrl(dataEntity.getDataEntity().getString("sncheckrange"));
        if (codes.contains("1")) {
            fields.append(",t.finvorgid");
        }
        if (codes.contains("2")) {
            fields.append(",t.fmaterialid");
        }
        if (codes.contains("3")) {
            fields.append(",t.flotnumber");
        }
        return fields.toString();
    }
}
