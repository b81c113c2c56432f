/*
 * Shared steps for tree-list plugins grouped by group standard: caching the business organization,
 * filling the standard drop-down, resolving the organizations that filter the list, and rendering
 * node text. Organization work goes to GroupStandardUtils, which reads the createOrg page cache
 * filled by initTree. So initTree must run before getUseOrgs can find an organization outside a
 * lookup.
 */
package kd.bd.master.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.util.GroupStandardUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 分组树列表模板插件：分组标准下拉、业务组织及分组节点文本
 */
public abstract class GroupTempListPlugin extends AbstractTreeListPlugin implements ListRowClickListener {

	protected static final String PGCACHE_CREATEORG = "createOrg";

	/**
	 * 打开列表时缓存业务组织：查找时为使用组织，否则为当前组织；列表上的组织过滤改变时再更新
	 */
	protected void initTree() {
		GroupStandardUtils.cacheCreateOrg(this.getView(), getPageCache(), PGCACHE_CREATEORG);
	}

	/**
	 * 分组标准下拉选项，每项含 id 和 name
	 */
	protected void setComboEdit(List<Map<String, Object>> standards) {
		List<ComboItem> items = new ArrayList<>(standards.size());
		for (Map<String, Object> standard : standards) {
			// Each map's name becomes the caption and its id the stored value, both through
			// String.valueOf, so a missing key shows as the text null.
			items.add(new ComboItem(new LocaleString(String.valueOf(standard.get("name"))), String.valueOf(standard.get("id"))));
		}
		ComboEdit combo = this.getControl("cmbstandardlst");
		combo.setComboItems(items);
	}

	/**
	 * 列表的业务组织（查找时为使用组织）
	 */
	protected Set<Long> getUseOrgs(ListShowParameter param, String entity, String standardId) {
		return GroupStandardUtils.getCreateOrgs(param, entity, standardId, getPageCache().get(PGCACHE_CREATEORG));
	}

	/**
	 * 业务组织及其在控制视图中的上级组织
	 */
	protected Set<Long> getorgAndParentOrg(String entity, Set<Long> orgs) {
		return GroupStandardUtils.getGroupOrgId(entity, orgs);
	}

	protected List<QFilter> addQFilters(List<QFilter> qFilters, QFilter... filters) {
		// Appends in place and returns the same list, so calls can be chained.
		Collections.addAll(qFilters, filters);
		return qFilters;
	}

	/**
	 * 按树的文本格式设置分组节点文本：格式中的 number、name 换为分组的编码、名称，无格式时为名称
	 */
	protected Object getLocaleStringName(DynamicObject group, String textFormat, TreeNode treeNode) {
		String name = group.getString("name");
		// Replacement is plain text; for example, format number-name with number 01 and name Steel
		// gives 01-Steel.
		String text = StringUtils.isBlank(textFormat) ? name
				: textFormat.replace("number", group.getString("number")).replace("name", name);
		treeNode.setText(text);
		// Returns the same node it was given after setting its text.
		return treeNode;
	}
}
