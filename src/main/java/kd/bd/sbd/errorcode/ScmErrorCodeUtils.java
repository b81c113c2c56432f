/*
 * Shows an error code's message as a tip notification on the given form view.
 */
package kd.bd.sbd.errorcode;

import kd.bos.exception.ErrorCode;
import kd.bos.form.IFormView;

/**
 * 错误码提示
 */
public class ScmErrorCodeUtils {

    /**
     * 在界面上提示错误码的信息
     */
    public void showMessge(IFormView view, ErrorCode errorCode) {
        view.showTipNotification(errorCode.getMessage());
    }
}
