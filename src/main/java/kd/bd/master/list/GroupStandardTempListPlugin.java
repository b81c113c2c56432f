/*
 * Keeps the list's business organization in the page cache and limits the create-organization F7
 * to organizations that may use the master data, whose entity number subclasses supply. The
 * organization is cached once before data binding. It is then overwritten or cleared on every
 * filter-panel search, so later readers of the createOrg cache key see the latest panel choice.
 */
package kd.bd.master.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bd.master.util.GroupStandardUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 分组标准列表模板插件：缓存业务组织（过滤面板的创建组织），业务组织只能选可使用该主数据的组织
 */
public abstract class GroupStandardTempListPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

	private static final String PGCACHE_CREATEORG = "createOrg";
	private static final String FIELD_CREATEORG = "createorg.id";

	/**
	 * 主数据实体编码
	 */
	protected abstract String getMasterEntityNumber();

	/**
	 * 打开列表时业务组织为当前组织（查找时为使用组织）
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		GroupStandardUtils.cacheCreateOrg(this.getView(), getPageCache(), PGCACHE_CREATEORG);
	}

	/**
	 * 过滤面板选择的创建组织即业务组织
	 */
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		List<Map<String, List<Object>>> customFilters = args.getSearchClickEvent().getFilterValues().get("customfilter");
		if (customFilters == null) {
			return;
		}
		for (Map<String, List<Object>> customFilter : customFilters) {
			List<Object> fieldNames = customFilter.get("FieldName");
			List<Object> values = customFilter.get("Value");
			// Only the first filter on createorg.id is used; the method returns right after
			// handling it, so later entries are ignored.
			if (fieldNames != null && !fieldNames.isEmpty() && FIELD_CREATEORG.equals(fieldNames.get(0))) {
				if (values != null && !values.isEmpty() && StringUtils.isNotBlank(values.get(0))) {
					getPageCache().put(PGCACHE_CREATEORG, String.valueOf(values.get(0)));
				} else {
					// A missing or blank value clears the cache rather than keeping the previous
					// organization.
					getPageCache().remove(PGCACHE_CREATEORG);
				}
				return;
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Events for any property other than createorg are left untouched.
		if (evt.getProperty() == null || !"createorg".equals(evt.getProperty().getName())) {
			return;
		}
		List<Long> orgIds = new ArrayList<>();
		// The allowed ids are every organization that can use the master entity returned by the
		// subclass.
		for (DynamicObject org : BaseDataServiceHelper.getAllUseOrg(getMasterEntityNumber())) {
			orgIds.add(org.getLong("id"));
		}
		ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
		// The filter is appended to the F7 list's existing filters, narrowing them rather than
		// replacing them.
		showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgIds));
	}
}
