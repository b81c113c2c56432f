/*
 * Requires each warehouse–location relation to have a warehouse. It also checks that the current
 * user holds permission over that warehouse's creating org. The permission result is fetched once
 * per batch, before the loop over the records.
 */
package kd.bd.sbd.validator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * @描述: 仓库仓位关系校验，检验当前操作用户是否有仓库创建组织的权限
 */
public class WarehouseLocationRefValidator extends AbstractValidator {

    public void validate() {
        Long userId = UserServiceHelper.getCurrentUserId();
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, "05", "=9Q86DR2P+Q", "bd_warelocareference", "47156aff000000ac", true);
        List<Long> hasPermOrgIds = hasPermOrgResult.getHasPermOrgs();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            DynamicObject warehouse = entity.getDynamicObject("warehouse");
            // Without a warehouse there is no creating org to check, so the record only gets this
            // error.
            if (warehouse == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请先录入仓库", "WarehouseLocationRefValidator_2", "bd-sbd-opplugin"));
            } else {
                Long id = warehouse.getLong("createorg.id");
                // Full org permission passes every record. Otherwise the creating org id must be
                // in the permitted list, and the message names both the warehouse and that org.
                if (!hasPermOrgResult.hasAllOrgPerm() && !hasPermOrgIds.contains(id)) {
                    String msg = String.format(ResManager.loadKDString("您没有%1$s仓库的创建组织%2$s的权限，请检查后重新导入。", "WarehouseLocationRefValidator_1", "bd-sbd-opplugin"), warehouse.get("name"), warehouse.get("createorg.name"));
                    this.addErrorMessage(dataEntity, msg);
                }
            }
        }
    }
}
