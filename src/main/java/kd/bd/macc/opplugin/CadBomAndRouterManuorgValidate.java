/*
 * Checks each entity in the operation for a create organization and for a production organization
 * that the create organization is allowed to use. The allowed list is built from two lookups on
 * the create organization id: a duty filter on that organization itself, and the organizations it
 * reaches through a delegation lookup. getDataId turns whatever the org fields hold into a Long id
 * so that it can be compared with that list. A failing entity gets an error message, and the
 * remaining entities are still checked.
 */
package kd.bd.macc.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 生产组织与创建组织校验
 */
public class CadBomAndRouterManuorgValidate extends AbstractValidator{
    @Override
    public void validate(){
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject data = dataEntity.getDataEntity();
            Object createorg = data.get("createorg");
            Object manuorg = data.get("manuorg");
            if(createorg == null){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写创建组织","CadBomAndRouterManuorgValidate_0","bd-macc-opplugin",new Object[0]));
                // Without a create organization there is no id to run the lookups from, so the
                // production-organization check is skipped for this entity.
                continue;
            }
            // A blank production organization passes without any lookup.
            if(manuorg != null){
                Long createorgId = this.getDataId(createorg);
                Long manuorgId = this.getDataId(manuorg);

                ArrayList<Long> orgIdList = new ArrayList<>();
                //含有“生产”职能的组织
                List<Long> useProOrg = OrgUnitServiceHelper.filterOrgDuty(Collections.singletonList(createorgId), "04");
                if(!CollectionUtils.isEmpty(useProOrg)){
                    orgIdList.addAll(useProOrg);
                }
                //存在生产委托关系的组织
                List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10","04",createorgId,false);
                if(!CollectionUtils.isEmpty(productOrgs)){
                    orgIdList.addAll(productOrgs);
                }
                // If both lookups return nothing, any filled production organization fails. For
                // example, create org 100 keeps the duty and delegates to 200, so the list is
                // [100, 200] and a production org of 300 gets the error.
                if(!orgIdList.contains(manuorgId)){
                    this.addErrorMessage(dataEntity,ResManager.loadKDString("创建组织与生产组织之间的生产职能和委托关系不正确，请检查。","CadBomAndRouterManuorgValidate_2","bd-macc-opplugin",new Object[0]));
                }
            }
        }
    }
    private Long getDataId(Object data){
        if(data instanceof DynamicObject){
            // The primary key is cast directly, so it is expected to already be a Long.
            return (Long) ((DynamicObject) data).getPkValue();
        }else if(data instanceof Long){
            return (Long) data;
        }
        try {
            // Any other value, such as an id held as text, is parsed, and unparsable text yields
            // 0L, which fails the contains check unless a lookup returned 0.
            return Long.parseLong(data.toString());
        } catch (Exception e) {
            return 0L;
        }
    }
}
