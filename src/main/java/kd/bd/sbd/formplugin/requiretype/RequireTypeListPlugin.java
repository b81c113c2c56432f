/*
 * Before a require-type bill opens from the list, this copies the list view's projectreq custom
 * parameter into the bill form's parameters and uses false when it is absent or not valid.
 */
package kd.bd.sbd.formplugin.requiretype;

import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class RequireTypeListPlugin extends AbstractListPlugin {
	private static final String PROP_PROJECTREQ = "projectreq";
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);

		Boolean projectreq = Boolean.FALSE;
		// Each link is null-checked so that a missing view, show parameter, param map or key falls
		// through to false.
		if (this.getView() != null && this.getView().getFormShowParameter() != null
				&& this.getView().getFormShowParameter().getCustomParams() != null
				&& this.getView().getFormShowParameter().getCustomParams().get(PROP_PROJECTREQ) != null) {
			String projectreqStr = this.getView().getFormShowParameter().getCustomParams().get(PROP_PROJECTREQ)
					.toString();
			// Only the exact strings "true" and "false" are accepted, so "TRUE" or "1" keeps the
			// default false.
			if ("true".equals(projectreqStr) || "false".equals(projectreqStr)) {
				projectreq = Boolean.valueOf(projectreqStr);
			}
		}
		e.getParameter().getCustomParams().put(PROP_PROJECTREQ, projectreq);
	}

}
