/*
 * Hides the list columns whose field key is in the given set while the list columns are being
 * created.
 */
package kd.bd.macc.common.utils;

import java.util.Set;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;

/**
 * 列表界面工具类
 */
public class ListViewUtils {

    /**
     * 隐藏列表列：字段标识在fieldKeys中的列不可见
     */
    public static void hiddenListColumn(BeforeCreateListColumnsArgs args, Set<String> fieldKeys) {
        for (IListColumn column : args.getListColumns()) {
            if (fieldKeys.contains(column.getListFieldKey())) {
                // setVisible takes an int here, and 0 makes the column not visible.
                column.setVisible(0);
            }
        }
    }

}
