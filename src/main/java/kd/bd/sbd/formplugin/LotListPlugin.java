/*
 * Limits the lot list by organization when multi-org isolation is on, meaning an enabled "INV0011"
 * row exists in "sbs_scmcapplevelparam". setFilter sets the list's sort and restricts rows to
 * organizations the current user may view. The filter panel's organization F7 and its
 * common-filter combo are narrowed to the same organizations. Each of the three hooks queries the
 * parameter and the permissions itself, and a user with all-org permission gets no extra
 * restriction.
 */
package kd.bd.sbd.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 批号业务对象列表
 *
 */
public class LotListPlugin extends AbstractListPlugin {

    /**
     * Permission item passed to getAllPermOrgs in all three hooks.
     */
    public static final String PERM_VIEW_ID = "47150e89000000ac";// view视图
    public static final String SBS_SCMCAPPLEVELPARAM = "sbs_scmcapplevelparam";// 多组织隔离参数表
    public static final String NUMBER = "number";// 编码
    public static final String CURRENTORGID = "currentorgid";// 组织
    public static final String INV_0011 = "INV0011";// 启用多组织隔离控制组织权限
    public static final String ENABLE = "enable";// 是否启用

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Sort by organization, newest in-stock date first, then material, then descending number;
        // this order applies whether or not isolation is on.
        String orderbyStr = "currentorgid, instockdate desc, material, number desc";
        e.setOrderBy(orderbyStr);
        boolean isOrgIsolate = QueryServiceHelper.exists(SBS_SCMCAPPLEVELPARAM,
                new QFilter(NUMBER, "=", INV_0011).and(ENABLE, "=", true).toArray());
        if (isOrgIsolate) {
            // 当前用户ID
            long userId = RequestContext.get().getCurrUserId();
            // 所有可查看组织
            HasPermOrgResult permOrg = PermissionServiceHelper.getAllPermOrgs(userId, "15", "sbd", "bd_lot",
                    PERM_VIEW_ID);
            // Only users without all-org permission get the "currentorgid in" filter on list rows.
            if (!permOrg.hasAllOrgPerm()) {
                QFilter orgFilter = new QFilter(CURRENTORGID, "in", permOrg.getHasPermOrgs());
                e.getQFilters().add(orgFilter);
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Only the first path segment is compared, so "currentorgid.name" also counts as the
        // organization field.
        String[] split = fieldName.split("\\.");
        boolean isOrgIsolate = QueryServiceHelper.exists(SBS_SCMCAPPLEVELPARAM,
                new QFilter(NUMBER, "=", INV_0011).and(ENABLE, "=", true).toArray());
        // 组织
        if (CURRENTORGID.equals(split[0]) && isOrgIsolate) {
            // 当前用户ID
            long userId = RequestContext.get().getCurrUserId();
            // 所有可查看组织
            HasPermOrgResult permOrg = PermissionServiceHelper.getAllPermOrgs(userId, "15", "sbd", "bd_lot",
                    PERM_VIEW_ID);
            if (!permOrg.hasAllOrgPerm()) {
                // Here the permitted ids filter the organization F7 on its own "id", whereas
                // setFilter filters lot rows on currentorgid.
                QFilter orgFilter = new QFilter("id", "in", permOrg.getHasPermOrgs());
                args.getQfilters().add(orgFilter);
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 是否启用控制组织查看权限参数
        boolean isOrgIsolate = QueryServiceHelper.exists(SBS_SCMCAPPLEVELPARAM,
                new QFilter(NUMBER, "=", INV_0011).and(ENABLE, "=", true).toArray());
        if (!isOrgIsolate) {
            return;
        }
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            // Matching uses contains, so every common filter column whose field name includes
            // currentorgid gets the narrowed options.
            if (commonFilterColumn.getFieldName().contains(CURRENTORGID)) {
                // 当前用户ID
                long userId = RequestContext.get().getCurrUserId();
                // 所有可查看组织
                HasPermOrgResult permOrg = PermissionServiceHelper.getAllPermOrgs(userId, "15", "sbd", "bd_lot",
                        PERM_VIEW_ID);
                if (!permOrg.hasAllOrgPerm()) {
                    // Permitted organizations are loaded from cache with their names; each becomes
                    // a combo item with the name as caption and the id as value.
                    Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bos_org", "name",
                            new QFilter("id", "in", permOrg.getHasPermOrgs()).toArray());
                    // 构建成组织选择项
                    List<ComboItem> items = new ArrayList<>(orgs.size());
                    for (DynamicObject org : orgs.values()) {
                        items.add(new ComboItem(new LocaleString(org.getString("name")), org.getString("id")));
                    }
                    ((CommonBaseDataFilterColumn)commonFilterColumn).setComboItems(items);
                }
            }
        }
    }
}
