// Stands in for the host platform's class of that name: opens a menu of an application as a form.
package kd.bos.portal.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class OpenPageUtils {
    public static void openMenu(IFormView view, String menuId, String appId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(menuId);
        p.setAppId(appId);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(p);
    }
}
