/*
 * Guards the material group standard list so that operations and record hyperlinks run only for a
 * business organization held in the page cache under "createOrg", and only when the current user
 * has the matching permission in that organization. initialize hooks this plugin into F7 selection
 * in the filter panel. beforeDoOperation maps each operation key to a permission item and asks
 * PermissionServiceHelper about the DIM_ORG dimension of bd_materialgroupstandard.
 * billListHyperLinkClick makes the same kind of check with one fixed item before handing the click
 * to the parent. When the list is opened as a lookup, both handlers skip every check.
 */
package kd.bd.master.list;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.FilterContainer;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 物料组标准列表插件
 */
public class MaterialGroupStandardListPlugin extends GroupStandardTempListPlugin {
    /**
     * 缓存key：业务组织
     */
    public static final String PGCACHE_CREATEORG = "createOrg";

    /**
     * 创建组织标识
     */
    public static final String PROP_CREATE_ORG = "createorg";

    /**
     * 操作：保存
     */
    public static final String OP_SAVE = "save";

    /**
     * 操作：删除
     */
    public static final String OP_DELETE = "delete";

    /**
     * 操作：新增
     */
    public static final String OP_NEW = "new";

    /**
     * 操作：禁用
     */
    public static final String OP_DISABLE = "disable";

    /**
     * 操作：启用
     */
    public static final String OP_ENABLE = "enable";

    /**
     * 操作：导出列表
     */
    public static final String OP_EXPORTLIST = "exportlist";

    /**
     * 操作：后台导出列表
     */
    public static final String OP_EXPORTLIST_EXPT = "exportlist_expt";

    /**
     * 操作：根据选择字段导出列表
     */
    public static final String OP_EXPORTLISTBYSELECTFIELDS = "exportlistbyselectfields";

    /**
     * 操作：导入
     */
    public static final String OP_IMPORTDATA = "importdata";

    /**
     * 操作：明细导入
     */
    public static final String OP_IMPORTDETAILS = "importdetails";

    /**
     * 操作：导入模板列表
     */
    public static final String OP_IMPORTTEMPLATELIST = "importtemplatelist";

    /**
     * 操作：复制
     */
    public static final String OP_COPY = "copy";

    /**
     * 指定用途
     */
    public static final String TBL_DESIGNATEPURPOSE = "tbldesignatepurpose";

    @Override
    public void initialize() {
        // Registering here routes F7 selections made in the filter container to this plugin's
        // before-F7-select handling.
        FilterContainer fc = this.getControl("filtercontainerap");
        fc.addBeforeF7SelectListener(this);
    }

    /**
     * 功能权限校验
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The parent's operation handling runs before any of the organization or permission checks
        // below.
        super.beforeDoOperation(args);

        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        boolean isLookUp = param.isLookUp();
        // A lookup list is used only to pick records, so no organization or permission check
        // applies to it.
        if (isLookUp) {
            return;
        }

        FormOperate operate = (FormOperate) args.getSource();
        String createOrg = this.getPageCache().get(PGCACHE_CREATEORG);
        String appNumber = this.getView().getFormShowParameter().getAppId();
        if (OP_DELETE.equalsIgnoreCase(operate.getOperateKey())
                || OP_DISABLE.equalsIgnoreCase(operate.getOperateKey())
                || OP_ENABLE.equalsIgnoreCase(operate.getOperateKey())) {
            // For delete, disable and enable, the cached organization is passed to the operation
            // as the variable "createOrg". This happens before the blank check below, so the
            // variable is set to whatever the cache holds.
            operate.getOption().setVariableValue("createOrg", createOrg);
        }
        // Every non-lookup operation is cancelled while no business organization is cached,
        // including keys that have no permission item below.
        if (StringUtils.isBlank(createOrg)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请先选择业务组织。", "MaterialGroupStandardListPlugin_0",
                            "bd-master-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // 获取权限项主键
        String permItem = "";
        // 操作名称
        String operateName = null;
        // New and copy share one permission item. The three export keys share one item, and so do
        // the three import keys; only these two groups set a localized operation name.
        if (!OP_NEW.equalsIgnoreCase(operate.getOperateKey()) && !OP_COPY.equalsIgnoreCase(operate.getOperateKey())) {
            if (OP_DELETE.equalsIgnoreCase(operate.getOperateKey())) {
                permItem = "4715e1f1000000ac";
            } else if (OP_DISABLE.equalsIgnoreCase(operate.getOperateKey())) {
                permItem = "47160c2b000000ac";
            } else if (OP_ENABLE.equalsIgnoreCase(operate.getOperateKey())) {
                permItem = "4730fc5d000000ac";
            } else if (OP_EXPORTLIST.equalsIgnoreCase(operate.getOperateKey())
                    || OP_EXPORTLIST_EXPT.equalsIgnoreCase(operate.getOperateKey())
                    || OP_EXPORTLISTBYSELECTFIELDS.equalsIgnoreCase(operate.getOperateKey())) {
                permItem = "4730fc9f000004ae";
                operateName = ResManager.loadKDString("导出", "MaterialGroupStandardListPlugin_8",
                        "bd-master-formplugin", new Object[0]);
            } else if (OP_IMPORTDATA.equalsIgnoreCase(operate.getOperateKey())
                    || OP_IMPORTDETAILS.equalsIgnoreCase(operate.getOperateKey())
                    || OP_IMPORTTEMPLATELIST.equalsIgnoreCase(operate.getOperateKey())) {
                permItem = "4730fc9f000003ae";
                operateName = ResManager.loadKDString("导入", "MaterialGroupStandardListPlugin_9",
                        "bd-master-formplugin", new Object[0]);
            }
        } else {
            permItem = "47156aff000000ac";
        }
        // Keys not mapped above, such as save, leave permItem empty and go ahead without a
        // permission check.
        if (StringUtils.isBlank(permItem)) {
            return;
        }
        // For delete, disable, enable, new and copy, the message uses the operation's own display
        // name.
        if (StringUtils.isBlank(operateName)) {
            operateName = operate.getOperateName().toString();
        }
        // 先判断是否有使用该业务组织的权限,没有则提示
        int hasOrgRight = PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()),
                "DIM_ORG", Long.parseLong(createOrg), appNumber, "bd_materialgroupstandard", permItem);
        // Only a result of 0 blocks the operation; any other value lets it continue.
        if (hasOrgRight == 0) {
            // 该用户在当前业务组织下没有%1$s权限。
            this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "该用户在当前业务组织下没有%1$s权限。", "MaterialGroupStandardListPlugin_5", "bd-master-formplugin", new Object[0]),
                    operateName));
            args.setCancel(true);
        }
    }

    /**
     * 超链接点击事件
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs evt) {
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        boolean isLookUp = param.isLookUp();
        if (isLookUp) {
            // In lookup mode the click goes straight to the parent, with no organization or
            // permission check.
            super.billListHyperLinkClick(evt);
            return;
        }
        // 获取当前应用本地id标识
        String appNumber = this.getView().getFormShowParameter().getAppId();
        String createOrg = this.getPageCache().get(PGCACHE_CREATEORG);
        // This is the same guard as in beforeDoOperation: with no business organization cached,
        // the record is not opened.
        if (StringUtils.isBlank(createOrg)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请先选择业务组织。", "MaterialGroupStandardListPlugin_0",
                            "bd-master-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // 权限判断
        int hasOrgRight = PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()),
                "DIM_ORG", Long.parseLong(createOrg), appNumber, "bd_materialgroupstandard",
                "4715a0df000000ac");
        // Opening a record requires this one fixed permission item in the cached organization.
        // SupplierDataListPlugin.addGroup checks the same item string.
        if (hasOrgRight == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("该用户在当前业务组织下没有修改权限。",
                    "MaterialGroupStandardListPlugin_7", "bd-master-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        super.billListHyperLinkClick(evt);
    }

    /**
     * 主数据实体编码
     */
    protected String getMasterEntityNumber() {
        // The permission checks above name bd_materialgroupstandard, while this hook gives
        // bd_material as the master entity number.
        return "bd_material";
    }
}
