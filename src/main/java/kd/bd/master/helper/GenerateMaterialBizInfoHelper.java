/*
 * Validates and prefills material business-info records (inventory, purchase, sales,
 * manufacturing, inspection, accounting and plan info) generated for a target organization.
 * beforeGenerateChecking runs three private checks in a fixed order, and the first failure throws
 * KDBizException: the org must be in the form's create-org list, the current user must pass a
 * permission check for that org, and the org must appear in the form's control view in
 * bos_org_structure. afterConvertChecking runs comparable checks for mpdm_materialplan only, first
 * using isExtistEntity to confirm the plan form's design metadata exists. setTargetBillFields
 * fills createorg and ctrlstrategy on the converted entities. The only shared state is the static
 * logger.
 */
package kd.bd.master.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Holds only static methods, and no state carries over between calls apart from the logger.
 */
public class GenerateMaterialBizInfoHelper {


    /**
     * Records the org ids and app ids each check resolves, so a thrown error can be matched to the
     * values that were used.
     */
    private static Log logger = LogFactory.getLog(GenerateMaterialBizInfoHelper.class);
    /**
     * 赋值目标单的默认值
     */
    public static void setTargetBillFields(ExtendedDataEntity[] entitys, String bizOrg, String bizInfoFormId) {
        // When bizOrg is "0", each entity keeps its own createorg and its strategy is looked up
        // per org. Any other value is parsed as an org id and forced onto every entity. Example:
        // "0" with entities from orgs 100 and 200 looks up both orgs, while "300" sets createorg
        // 300 on all of them.
        if("0".equals(bizOrg)) {
            // An entity without a createorg adds no id, so the list can be shorter than the array.
            // Two entities with the same org add that id twice.
            List<Long> orgid = new ArrayList<>(entitys.length);
            for (ExtendedDataEntity entity : entitys) {
                DynamicObject createorg = entity.getDataEntity().getDynamicObject("createorg");
                if(createorg != null) {
                    orgid.add(Long.valueOf(createorg.getLong("id")));
                }
            }
            // The batch result is keyed by org id as a string. That is why the lookups below use
            // getString("id"), while this list holds Long values.
            final Map<String, String> map = BaseDataServiceHelper.getBdCtrlStrgyBatch(bizInfoFormId, orgid);
            //默认值
            final DynamicObject ctrlstrategy = BaseDataServiceHelper.getDefaultCtrlStrtgy(bizInfoFormId);
            // If the map is null or empty, the loop is skipped entirely and no entity gets a
            // ctrlstrategy, not even the form default.
            if(map !=null && map.size() > 0) {
                for (ExtendedDataEntity entity : entitys) {
                    DynamicObject materialBizInfo = entity.getDataEntity();
                    DynamicObject createorg = entity.getDataEntity().getDynamicObject("createorg");
                    // An org found in the map gets its own strategy. An entity with no createorg,
                    // or with an org absent from the map, falls back to the form's
                    // defaultctrlstrategy, and if there is no default the field is left as it was.
                    // Example: map {"100":"A"} gives org 100 strategy "A" and org 200 the default.
                    if (createorg != null && map.containsKey(createorg.getString("id"))) {
                        materialBizInfo.set("ctrlstrategy", map.get(createorg.getString("id")));
                    } else if (ctrlstrategy != null) {
                        materialBizInfo.set("ctrlstrategy", ctrlstrategy.getString("defaultctrlstrategy"));
                    }
                }
            }
        }else {
            // One strategy lookup serves every entity because they all receive the same org.
            // Long.valueOf below throws NumberFormatException if bizOrg is not a decimal number.
            final String ctrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy(bizInfoFormId, bizOrg);
            for (ExtendedDataEntity entity : entitys) {
                DynamicObject materialBizInfo = entity.getDataEntity();
                // A fresh bos_org object carrying only the id is built for each entity and set as
                // its createorg reference, replacing whatever createorg the entity held.
                final DynamicObject createOrg = BusinessDataServiceHelper.newDynamicObject("bos_org");
                createOrg.set("id",Long.valueOf(bizOrg));
                materialBizInfo.set("createorg",createOrg);
                materialBizInfo.set("ctrlstrategy", ctrlStrgy);
            }
        }
    }


    /**
     * orgPermissionChecking is the only one of the three that confirms the plan form is installed,
     * so it has to run first. The first check to throw stops the others, and a form number none of
     * them lists passes all three.
     */
    public static void beforeGenerateChecking(String bizOrg, String materialBizInfoNumber) {
        //判断当前单据是否包含目标组织不允许生成
        orgPermissionChecking(bizOrg,materialBizInfoNumber);
        //判断当前用户是否包含目标组织创建信息权限
        userPermissionChecking(bizOrg,materialBizInfoNumber);

        // This check has no mpdm_materialplan branch. For plan info, the view-membership test is
        // done in afterConvertChecking.
        bizFuncPermissionChecking(bizOrg,materialBizInfoNumber);
    }

    /**
     * Only mpdm_materialplan is checked here, and any other form number returns without doing
     * anything. bizOrgName only fills the %s placeholder in two messages. bizOrgStr must parse as
     * a long, or Long.parseLong throws NumberFormatException.
     */
    public static void afterConvertChecking(String bizOrgStr,String bizOrgName,String materialBizInfoNumber) {
        //判断组织是否有权限
        long bizOrg = Long.parseLong(bizOrgStr);
        // The permission check below receives the app of bd_material, not of the plan form, which
        // matches what userPermissionChecking does.
        String appNumber = EntityMetadataCache.getDataEntityType("bd_material").getAppId();
        // 计划信息
        if("mpdm_materialplan".equals(materialBizInfoNumber)) {
            //判断计划信息所属应用是否安装
            if (!isExtistEntity("mpdm_materialplan")) {
                // Reached when isExtistEntity finds no usable design row for the plan form.
                // Because this check comes first, the form config below is read only when that row
                // exists.
                throw new KDBizException(ResManager.loadKDString("计划信息所属应用不存在。", "GenerateMaterialBizInfoHelper_6_3", "bd-master-business", new Object[0]));
            }
            final String appid = FormMetadataCache.getFormConfig("mpdm_materialplan").getAppId();
            logger.info("mpdm_materialplan get appid:" + appid);
            // An empty create-org list means no restriction, so any org passes. A non-empty list
            // must contain bizOrg. Example: list [100, 200] with bizOrg 300 throws, while an empty
            // list lets 300 through.
            final List<Long> calCtrlOrgs = BaseDataServiceHelper.getCreateOrgList("mpdm_materialplan", appid);
            // bizOrg is a primitive long here and is autoboxed for equals, so ids are compared by
            // value.
            boolean hasCreateCalPermission = calCtrlOrgs.stream().anyMatch(org -> org.equals(bizOrg));
            if (!calCtrlOrgs.isEmpty()&& !hasCreateCalPermission) {
                throw new KDBizException(ResManager.loadKDString("组织“%s”无“物料计划信息”创建权限。", "BASEDATA-E-080082", "bd-master-business", new Object[]{bizOrgName}));
            }

            // checkPermission receives the current user id from RequestContext, the DIM_ORG
            // dimension with bizOrg, the bd_material app, the plan form and the fixed permission
            // item string. A result of 0 is treated as denied.
            if(PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG", bizOrg, appNumber, "mpdm_materialplan", "47156aff000000ac") == 0) {
                throw new KDBizException(ResManager.loadKDString("您没有该组织的物料计划信息新增权限，不允许生成。", "GenerateMaterialBizInfoHelper_11_3", "bd-master-business", new Object[0]));
            }

            // The plan form's control view decides which org structure rows count below.
            final DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview("mpdm_materialplan");

            //按查看权限
            final QFilter viewFilter = new QFilter("view.id", "=", ctrlview.getPkValue());
            final QFilter orgFilter = new QFilter("org.id", "=", bizOrg);
            final QFilter[] qfilters = new QFilter[] {viewFilter,orgFilter};
            // Loads bos_org_structure rows, with only the org field, filtered to this view and
            // this org. No row means the org is not in the view, so generation is rejected with
            // bizOrgName in the message.
            final DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org_structure", "org", qfilters);
            if (orgs == null || orgs.length == 0) {
                throw new KDBizException(ResManager.loadKDString("“物料计划信息”下“计划信息创建组织”取值失败：计算出的组织“%s”没有新增权限。", "BASEDATA-E-487048", "bd-master-business", new Object[]{bizOrgName}));
            }
        }

    }


    /**
     * The form numbers differ, so at most one branch runs per call, and a number not listed
     * passes. Each branch follows the same pattern: read the form's app id, get its create-org
     * list, and throw if the list is non-empty and lacks bizOrg.
     */
    private static void orgPermissionChecking(String bizOrgStr,String materialBizInfoNumber) {
        // Long.valueOf throws NumberFormatException for a null or non-numeric bizOrgStr before any
        // branch runs.
        Long bizOrg = Long.valueOf(bizOrgStr);
        logger.info("orgPermissionChecking get bizOrg:"+bizOrg);
        // 物料库存信息
        if("bd_materialinventoryinfo".equals(materialBizInfoNumber)) {
            final String appid = FormMetadataCache.getFormConfig("bd_materialinventoryinfo").getAppId();
            logger.info("bd_materialinventoryinfo get appid:" + appid);
            final List<Long> inventoryCtrlOrgs = BaseDataServiceHelper.getCreateOrgList("bd_materialinventoryinfo", appid);
            // Long.equals compares values, so an id from the list matches bizOrg even when the two
            // are different Long objects.
            Boolean hasCreateInventoryPermission = inventoryCtrlOrgs.stream().anyMatch(org -> org.equals(bizOrg));
            // The same rule applies in every branch below. Example: list [] with bizOrg 100
            // passes, and list [200] with bizOrg 100 throws.
            if (inventoryCtrlOrgs.size() > 0 && !hasCreateInventoryPermission) {
                throw new KDBizException(ResManager.loadKDString("库存业务视图中不存在当前组织，不允许生成。", "GenerateMaterialBizInfoHelper_2", "bd-master-business", new Object[0]));
            }
        }
        // 物料采购信息
        if("bd_materialpurchaseinfo".equals(materialBizInfoNumber)) {
            final String appid = FormMetadataCache.getFormConfig("bd_materialpurchaseinfo").getAppId();
            logger.info("bd_materialpurchaseinfo get appid:" + appid);
            final List<Long> purchaseCtrlOrgs = BaseDataServiceHelper.getCreateOrgList("bd_materialpurchaseinfo", appid);
            Boolean hasCreatePurchasePermission = purchaseCtrlOrgs.stream().anyMatch(org -> org.equals(bizOrg));
            if (purchaseCtrlOrgs.size() > 0 && !hasCreatePurchasePermission) {
                throw new KDBizException(ResManager.loadKDString("采购业务视图中不存在当前组织，不允许生成。", "GenerateMaterialBizInfoHelper_3", "bd-master-business", new Object[0]));
            }
        }
        // 物料销售信息
        if("bd_materialsalinfo".equals(materialBizInfoNumber)) {
            final String appid = FormMetadataCache.getFormConfig("bd_materialsalinfo").getAppId();
            logger.info("bd_materialsalinfo get appid:" + appid);
            final List<Long> saleCtrlOrgs = BaseDataServiceHelper.getCreateOrgList("bd_materialsalinfo", appid);
            Boolean hasCreateSalePermission = saleCtrlOrgs.stream().anyMatch(org -> org.equals(bizOrg));
            if (saleCtrlOrgs.size() > 0 && !hasCreateSalePermission) {
                throw new KDBizException(ResManager.loadKDString("销售业务视图中不存在当前组织，不允许生成。", "GenerateMaterialBizInfoHelper_4", "bd-master-business", new Object[0]));
            }
        }
        // 物料生产信息
        if("bd_materialmftinfo".equals(materialBizInfoNumber)) {
            final String appid = FormMetadataCache.getFormConfig("bd_materialmftinfo").getAppId();
            logger.info("bd_materialmftinfo get appid:" + appid);
            final List<Long> mftCtrlOrgs = BaseDataServiceHelper.getCreateOrgList("bd_materialmftinfo", appid);
            Boolean hasCreateMftPermission = mftCtrlOrgs.stream().anyMatch(org -> org.equals(bizOrg));
            if (mftCtrlOrgs.size() > 0 && !hasCreateMftPermission) {
                throw new KDBizException(ResManager.loadKDString("生产业务视图中不存在当前组织，不允许生成。", "GenerateMaterialBizInfoHelper_5", "bd-master-business", new Object[0]));
            }
        }
        // 物料质检信息
        if("bd_inspect_cfg".equals(materialBizInfoNumber)) {
            final String appid = FormMetadataCache.getFormConfig("bd_inspect_cfg").getAppId();
            logger.info("bd_inspect_cfg get appid:" + appid);
            final List<Long> inspectCtrlOrgs = BaseDataServiceHelper.getCreateOrgList("bd_inspect_cfg", appid);
            Boolean hasCreateInspectPermission = inspectCtrlOrgs.stream().anyMatch(org -> org.equals(bizOrg));
            if (inspectCtrlOrgs.size() > 0 && !hasCreateInspectPermission) {
                throw new KDBizException(ResManager.loadKDString("质检业务视图中不存在当前组织，不允许生成。", "GenerateMaterialBizInfoHelper_6", "bd-master-business", new Object[0]));
            }
        }
        // 物料核算信息
        if("bd_materialcalinfo".equals(materialBizInfoNumber)) {
            final String appid = FormMetadataCache.getFormConfig("bd_materialcalinfo").getAppId();
            logger.info("bd_materialcalinfo get appid:" + appid);
            final List<Long> calCtrlOrgs = BaseDataServiceHelper.getCreateOrgList("bd_materialcalinfo", appid);
            Boolean hasCreateCalPermission = calCtrlOrgs.stream().anyMatch(org -> org.equals(bizOrg));
            if (calCtrlOrgs.size() > 0 && !hasCreateCalPermission) {
                throw new KDBizException(ResManager.loadKDString("核算组织视图中不存在当前组织，不允许生成。", "GenerateMaterialBizInfoHelper_6_2", "bd-master-business", new Object[0]));
            }
        }
        // 计划信息
        if("mpdm_materialplan".equals(materialBizInfoNumber)) {
            //判断计划信息所属应用是否安装
            if (!isExtistEntity("mpdm_materialplan")) {
                // Unlike the other forms, the plan form's design row is checked through
                // isExtistEntity before its config is read. The same message key is used in
                // afterConvertChecking.
                throw new KDBizException(ResManager.loadKDString("计划信息所属应用不存在。", "GenerateMaterialBizInfoHelper_6_3", "bd-master-business", new Object[0]));
            }
            final String appid = FormMetadataCache.getFormConfig("mpdm_materialplan").getAppId();
            logger.info("mpdm_materialplan get appid:" + appid);
            final List<Long> calCtrlOrgs = BaseDataServiceHelper.getCreateOrgList("mpdm_materialplan", appid);
            Boolean hasCreateCalPermission = calCtrlOrgs.stream().anyMatch(org -> org.equals(bizOrg));
            if (calCtrlOrgs.size() > 0 && !hasCreateCalPermission) {
                throw new KDBizException(ResManager.loadKDString("计划管理视图中不存在当前组织，不允许生成。", "GenerateMaterialBizInfoHelper_6_4", "bd-master-business", new Object[0]));
            }
        }
    }

    /**
     * Each condition joins the form match and the permission call with &&, which short-circuits,
     * so the permission service is called only for the matching form. The user id string from
     * RequestContext must parse as a long.
     */
    private static void userPermissionChecking(String bizOrg, String materialBizInfoNumber) {
        long dimObjId = Long.parseLong(bizOrg);
        // appNumber comes from bd_material for every target form, so each check runs against the
        // material's app while naming the target form as the entity.
        String appNumber = EntityMetadataCache.getDataEntityType("bd_material").getAppId();
        logger.info("userPermissionChecking dimObjId:"+dimObjId+"userPermissionChecking get appNumber:"+appNumber);
        // 物料库存信息
        if("bd_materialinventoryinfo".equals(materialBizInfoNumber) && PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG", dimObjId, appNumber, "bd_materialinventoryinfo", "47156aff000000ac") == 0) {
            throw new KDBizException(ResManager.loadKDString("您没有该组织的物料库存信息新增权限，不允许生成。", "GenerateMaterialBizInfoHelper_7", "bd-master-business", new Object[0]));
        }
        // 物料采购信息
        if("bd_materialpurchaseinfo".equals(materialBizInfoNumber) && PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG", dimObjId, appNumber, "bd_materialpurchaseinfo", "47156aff000000ac") == 0) {
            throw new KDBizException(ResManager.loadKDString("您没有该组织的物料采购信息新增权限，不允许生成。", "GenerateMaterialBizInfoHelper_8", "bd-master-business", new Object[0]));
        }
        // 物料销售信息
        if("bd_materialsalinfo".equals(materialBizInfoNumber) && PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG", dimObjId, appNumber, "bd_materialsalinfo", "47156aff000000ac") == 0) {
            throw new KDBizException(ResManager.loadKDString("您没有该组织的物料销售信息新增权限，不允许生成。", "GenerateMaterialBizInfoHelper_9", "bd-master-business", new Object[0]));
        }
        // 物料生产信息
        if("bd_materialmftinfo".equals(materialBizInfoNumber) && PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG", dimObjId, appNumber, "bd_materialmftinfo", "47156aff000000ac") == 0) {
            throw new KDBizException(ResManager.loadKDString("您没有该组织的物料生产信息新增权限，不允许生成。", "GenerateMaterialBizInfoHelper_10", "bd-master-business", new Object[0]));
        }
        // 物料质检信息
        if("bd_inspect_cfg".equals(materialBizInfoNumber) && PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG", dimObjId, appNumber, "bd_inspect_cfg", "47156aff000000ac") == 0) {
            throw new KDBizException(ResManager.loadKDString("您没有该组织的物料质检信息新增权限，不允许生成。", "GenerateMaterialBizInfoHelper_11", "bd-master-business", new Object[0]));
        }
        // 物料核算信息
        if("bd_materialcalinfo".equals(materialBizInfoNumber) && PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG", dimObjId, appNumber, "bd_materialcalinfo", "47156aff000000ac") == 0) {
            throw new KDBizException(ResManager.loadKDString("您没有该组织的物料核算信息新增权限，不允许生成。", "GenerateMaterialBizInfoHelper_11_2", "bd-master-business", new Object[0]));
        }
        // 计划信息
        if("mpdm_materialplan".equals(materialBizInfoNumber) && PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG", dimObjId, appNumber, "mpdm_materialplan", "47156aff000000ac") == 0) {
            throw new KDBizException(ResManager.loadKDString("您没有该组织的物料计划信息新增权限，不允许生成。", "GenerateMaterialBizInfoHelper_11_3", "bd-master-business", new Object[0]));
        }
    }

    /**
     * For each listed form, loads that form's control view and requires a bos_org_structure row
     * linking the view to bizOrg. Numbers outside the six listed, including mpdm_materialplan,
     * pass without a query.
     */
    private static void bizFuncPermissionChecking(String bizOrgStr,String materialBizInfoNumber) {
        Long bizOrg = Long.valueOf(bizOrgStr);
        logger.info("bizFuncPermissionChecking get bizOrg:"+bizOrg);
        // 物料库存信息
        if("bd_materialinventoryinfo".equals(materialBizInfoNumber)) {
            final DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview("bd_materialinventoryinfo");

            //按查看权限
            final QFilter viewFilter = new QFilter("view.id", "=", ctrlview.getPkValue());
            final QFilter orgFilter = new QFilter("org.id", "=", bizOrg);
            final QFilter[] qfilters = new QFilter[] {viewFilter,orgFilter};
            // Only the org field is selected because the check needs only whether any row exists.
            // A null result and a zero-length result both count as absent.
            final DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org_structure", "org", qfilters);
            if (orgs == null || orgs.length == 0) {
                throw new KDBizException(ResManager.loadKDString("组织无库存职能或在库存业务视图中不存在，不允许生成。", "GenerateMaterialBizInfoHelper_12", "bd-master-business", new Object[0]));
            }
        }
        // 物料采购信息
        if("bd_materialpurchaseinfo".equals(materialBizInfoNumber)) {
            final DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview("bd_materialpurchaseinfo");

            //按查看权限
            final QFilter viewFilter = new QFilter("view.id", "=", ctrlview.getPkValue());
            final QFilter orgFilter = new QFilter("org.id", "=", bizOrg);
            final QFilter[] qfilters = new QFilter[] {viewFilter,orgFilter};
            final DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org_structure", "org", qfilters);
            if (orgs == null || orgs.length == 0) {
                throw new KDBizException(ResManager.loadKDString("组织无采购职能或在采购业务视图中不存在，不允许生成。", "GenerateMaterialBizInfoHelper_13", "bd-master-business", new Object[0]));
            }
        }
        // 物料销售信息
        if("bd_materialsalinfo".equals(materialBizInfoNumber)) {
            final DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview("bd_materialsalinfo");

            //按查看权限
            final QFilter viewFilter = new QFilter("view.id", "=", ctrlview.getPkValue());
            final QFilter orgFilter = new QFilter("org.id", "=", bizOrg);
            final QFilter[] qfilters = new QFilter[] {viewFilter,orgFilter};
            final DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org_structure", "org", qfilters);
            if (orgs == null || orgs.length == 0) {
                throw new KDBizException(ResManager.loadKDString("组织无销售职能或在销售业务视图中不存在，不允许生成。", "GenerateMaterialBizInfoHelper_14", "bd-master-business", new Object[0]));
            }
        }
        // 物料生产信息
        if("bd_materialmftinfo".equals(materialBizInfoNumber)) {
            final DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview("bd_materialmftinfo");

            //按查看权限
            final QFilter viewFilter = new QFilter("view.id", "=", ctrlview.getPkValue());
            final QFilter orgFilter = new QFilter("org.id", "=", bizOrg);
            final QFilter[] qfilters = new QFilter[] {viewFilter,orgFilter};
            final DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org_structure", "org", qfilters);
            if (orgs == null || orgs.length == 0) {
                throw new KDBizException(ResManager.loadKDString("组织无生产职能或在生产业务视图中不存在，不允许生成。", "GenerateMaterialBizInfoHelper_15", "bd-master-business", new Object[0]));
            }
        }
        // 物料质检信息
        if("bd_inspect_cfg".equals(materialBizInfoNumber)) {
            final DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview("bd_inspect_cfg");

            //按查看权限
            final QFilter viewFilter = new QFilter("view.id", "=", ctrlview.getPkValue());
            final QFilter orgFilter = new QFilter("org.id", "=", bizOrg);
            final QFilter[] qfilters = new QFilter[] {viewFilter,orgFilter};
            final DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org_structure", "org", qfilters);
            if (orgs == null || orgs.length == 0) {
                throw new KDBizException(ResManager.loadKDString("组织无质检职能或在质检业务视图中不存在，不允许生成。", "GenerateMaterialBizInfoHelper_16", "bd-master-business", new Object[0]));
            }
        }
        // 物料核算信息
        if("bd_materialcalinfo".equals(materialBizInfoNumber)) {
            final DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview("bd_materialcalinfo");
            //按查看权限
            final QFilter viewFilter = new QFilter("view.id", "=", ctrlview.getPkValue());
            final QFilter orgFilter = new QFilter("org.id", "=", bizOrg);
            final QFilter[] qfilters = new QFilter[] {viewFilter,orgFilter};
            final DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org_structure", "org", qfilters);
            if (orgs == null || orgs.length == 0) {
                throw new KDBizException(ResManager.loadKDString("组织无核算职能或在核算业务视图中不存在，不允许生成。", "GenerateMaterialBizInfoHelper_17", "bd-master-business", new Object[0]));
            }
        }
    }

    /**
     * 判断实体所在的应用是否安装
     */
    public static boolean isExtistEntity(String entityId){
        //判断entityId 所在的应用是否安装
        String oql = "select fid from T_META_ENTITYDESIGN where fnumber = ?";
        // Queries T_META_ENTITYDESIGN on the metadata route for rows whose fnumber equals
        // entityId. The query binds entityId through the ? parameter, and the class name serves as
        // the data set's algo key.
        DataSet dataSet = DB.queryDataSet(GenerateMaterialBizInfoHelper.class.getName(), DBRoute.meta, oql, new Object[]{entityId});
        try{
            // No row means there is no design metadata for that entity, which is read as not
            // installed, so the method returns false.
            if(!dataSet.hasNext()){
                return false;
            }
            // Only the first row is read. A row whose fid is null, empty or blank also yields
            // false.
            Row row = dataSet.next();
            final String fparentid = row.getString("fid");
            if(!StringUtils.isNotBlank(fparentid)){
                return false;
            }
        }finally {
            // The finally block closes the data set on every path, including both early returns
            // and any exception thrown by next or getString.
            if (dataSet != null) {
                dataSet.close();
            }
        }
        // Returned only after a first row with a non-blank fid has been found.
        return true;
    }
}
