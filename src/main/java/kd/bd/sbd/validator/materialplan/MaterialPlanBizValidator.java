/*
 * Checks the create organization of each material plan entity before an operation runs. validate
 * opens a trace span and passes all data entities to checkCreateOrgData. That method first loads
 * the control-unit orgs under one fixed view from bos_org_structure, then batch-loads names from
 * the bos_org cache for orgs stored as raw ids. An entity gets an error if its org is outside that
 * set, and another if the current user lacks, for that org, the mrp/mpdm_materialplan permission
 * item mapped from the operate key. getDataId is a standalone helper that reduces a DynamicObject
 * or Long to an id.
 */
package kd.bd.sbd.validator.materialplan;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 物料计划单校验器
 */
public class MaterialPlanBizValidator extends AbstractValidator {

    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("MaterialPlanBizValidator", "checkReferences")) {
            //校验创建组织
            checkCreateOrgData(dataEntities);
        }

    }

    /**
     * 校验创建组织
     */
    private void checkCreateOrgData(ExtendedDataEntity[] dataEntities) {
        // 获取计划视图下的组织
        Set<Long> orgIdsByPlanView = getOrgIdsByPlanView();
        // Only raw Long ids are collected, because DynamicObject values already carry their name;
        // one cached batch load then replaces a lookup per entity.
        Set<Long> orgIds = new HashSet<>(16);
        for (ExtendedDataEntity exData : dataEntities) {
            DynamicObject data = exData.getDataEntity();
            if (data.get("createorg") instanceof Long) {
                Long orgId = (Long)data.get("createorg");
                orgIds.add(orgId);
            }
        }

        Map<Object,DynamicObject> orgMap =
            BusinessDataServiceHelper.loadFromCache("bos_org", "id,name", new QFilter[] {new QFilter("id", "in", orgIds)});

        for (ExtendedDataEntity exData : dataEntities) {
            DynamicObject data = exData.getDataEntity();

            // If createorg is neither a DynamicObject nor a Long, such as null, the id stays 0 and
            // both checks below still run with it.
            Long createorgId = 0L;
            String createorgName = "";
            if (data.get("createorg") instanceof DynamicObject) {
                DynamicObject createorg = data.getDynamicObject("createorg");
                createorgName = createorg.getLocaleString("name").getLocaleValue();
                createorgId = createorg.getLong("id");
            }else if (data.get("createorg") instanceof Long) {
                createorgId = (Long)data.get("createorg");
                DynamicObject createorg = orgMap.get(createorgId);
                // An id missing from the cache load skips this entity entirely, so neither error
                // is added for it.
                if(createorg==null)
                    continue;
                createorgName = createorg.getLocaleString("name").getLocaleValue();
            }

            // 校验是否在视图可见组织范围内
            if (!orgIdsByPlanView.contains(createorgId)) {
                addErrorMessage(exData, String.format(
                    ResManager.loadKDString("创建组织：“%s”不在计划视图范围内。",
                        "MaterialPlanBizValidator_0", "bd-sbd-opplugin"),
                    createorgName));
            }

            // 校验对有效的创建组织是否有操作权限
            String permItem = getPermItem(this.getOperateKey());
            int hasPermissin = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), createorgId,
                "mrp","mpdm_materialplan", permItem);
            // Only a result of 1 counts as granted. Any other value adds this error, so one entity
            // can receive both messages.
            if (hasPermissin != 1) {
                addErrorMessage(exData, String.format(
                    ResManager.loadKDString("创建组织：“%1$s”不能执行“%2$s”操作。",
                        "MaterialPlanBizValidator_1", "bd-sbd-opplugin"),
                    createorgName, getOperationName()));
            }
        }

    }

    /**
     * 根据当前操作获取对应的权限项
     *
     * @param operateKey 当前操作（"新增":"save"、"提交":"submit"、"撤销":"unsubmit"、"审核":"audit"、"反审核":"unaudit"、"删除":"delete"）
     */
    private String getPermItem(String operateKey) {
        // This default applies to any key not matched below, including "delete" and null. Calling
        // equals on the literal keeps a null key from throwing.
        String permItem= "47150e89000000ac";
        if ("save".equals(operateKey)) {
            permItem = "47156aff000000ac";
        }else if ("submit".equals(operateKey)) {
            permItem = "804f6478000000ac";
        }else if ("unsubmit".equals(operateKey)) {
            permItem = "80513207000000ac";
        }else if ("audit".equals(operateKey)) {
            permItem = "47162f66000000ac";
        }else if ("unaudit".equals(operateKey)) {
            permItem = "47165e8e000000ac";
        }

        return permItem;
    }

    /**
     * 获取数据内码
     */
    public static Long getDataId(Object object) {
        // Any other type, including null, yields 0.
        Long dataid = 0L;
        if (object instanceof DynamicObject) {
            DynamicObject data = (DynamicObject) object;
            dataid = data.getLong("id");
        } else if (object instanceof Long) {
            dataid = (Long) object;
        }
        return dataid;
    }

    /**
     * 获取计划视图下的组织id集合
     */
    public Set<Long> getOrgIdsByPlanView() {
        Set<Long> idSet = new HashSet<>(16);
        // Rows are kept only when they belong to this view and are control units. The isctrlunit
        // column is selected but never read.
        QFilter viewfilter = new QFilter("view", "=", 914427355726916608L);
        QFilter ctrlfilter = new QFilter("isctrlunit", "=", Boolean.TRUE);
        // 组织属性
        String selectProperties = "org,isctrlunit";
        // try-with-resources closes the DataSet even if iteration throws.
        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet("PlanViewOrgHelper", "bos_org_structure",selectProperties, new QFilter[] {viewfilter, ctrlfilter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                long id = row.getLong("org");
                idSet.add(id);
            }
        }
        return idSet;
    }

}
