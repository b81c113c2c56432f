/*
 * Returns the app id recorded in the view's show parameter.
 */
package kd.bd.macc.common.helper;

import kd.bos.form.IFormView;

/**
 * 应用工具类
 */
public class AppIdHelper {

    /**
     * 取得当前页面所属应用的编码
     */
    public static String getCurAppNum(IFormView view) {
        return view.getFormShowParameter().getAppId();
    }

}
