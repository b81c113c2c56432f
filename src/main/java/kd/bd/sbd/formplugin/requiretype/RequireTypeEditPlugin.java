/*
 * Runs on the require-type edit form and narrows the tracerange F7 lookup to the domain ids found
 * in bd_manustrconfig records whose status is "C" and enable is "1". It also relabels the
 * orderinvolvedmrp field when projectreq changes. registerListener attaches this class to the
 * tracerange control, so beforeF7Select runs each time that lookup opens. propertyChanged sends
 * projectreq changes on to projectreqChange.
 */
package kd.bd.sbd.formplugin.requiretype;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RequireTypeEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

	private static final String PROP_PROJECTREQ = "projectreq";
	private static final String PROP_ORDERINVOLVEDMRP = "orderinvolvedmrp";
	private static final String BD_MANUSTRCONFIG = "bd_manustrconfig";
	private static final String TRACE_RANGE = "tracerange";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit edit = this.getControl(TRACE_RANGE);
		// 注册f7单据数据过滤监听器
		edit.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		BasedataEdit edit = (BasedataEdit) e.getSource();
		// The key check limits the filter to tracerange, the one control this class registers on.
		if (StringUtils.equalsIgnoreCase(edit.getKey(), TRACE_RANGE)) {
			QFilter qFilter = new QFilter("status", "=", "C");
			qFilter.and(new QFilter("enable", "=", "1"));
			String selectField = "entryentity.domain domain";
			// A set is used so that a domain listed by several config entries is added only once.
			Set<Long> ids = new HashSet<>(16);
			try (
					DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), BD_MANUSTRCONFIG,
							selectField, new QFilter[] { qFilter }, null)) {
				// Column 0 is the single selected field, the entry domain aliased as "domain".
				for (Row row : dataSet) {
					ids.add(row.getLong(0));
				}
			}
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			// Adding to the list filter parameter narrows the rows the lookup list offers, so only
			// the collected ids can be picked.
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first entry of the change set is read.
		Object newValue = e.getChangeSet()[0].getNewValue();
		String keyProp = e.getProperty().getName();
		if (PROP_PROJECTREQ.equals(keyProp)) {
			this.projectreqChange(newValue);
			return;
		}
	}

	private void projectreqChange(Object newValue) {
		// A value that is not a Boolean, including null, leaves the caption unchanged.
		if (!(newValue instanceof Boolean)) {
			return;
		}
		boolean isProjectReq = (Boolean) newValue;
		FieldEdit orderinvolvedmrpCon = this.getControl(PROP_ORDERINVOLVEDMRP);
		// When true the caption becomes "直接需求" (direct requirement), and when false it becomes
		// "参与MRP", each loaded through ResManager under keys _0 and _1.
		if (isProjectReq) {
			orderinvolvedmrpCon.setCaption(ResManager.getLocaleString("直接需求", "RequireTypeEditPlugin_0",
					"bd-sbd-formplugin"));
		} else {
			orderinvolvedmrpCon.setCaption(ResManager.getLocaleString("参与MRP", "RequireTypeEditPlugin_1",
					"bd-sbd-formplugin"));
		}
	}
}
