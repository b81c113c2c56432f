/*
 * Guards deletion of warehouse–location relations. Each relation first needs delete permission on
 * its warehouse's creating org. Permitted pairs add their pks to two sets and are indexed by
 * "warehouseNumber_locationNumber". One query on real inventory balances then returns distinct
 * warehouse/location number pairs that still hold stock. Any such row blocks the deletion: a batch
 * of one record gets a general error, and a larger batch gets an error on each matching record.
 */
package kd.bd.sbd.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * <p>仓库仓位删除校验器</p>
 * <p>1. 检验仓库仓位是否已维护实际库存</p>
 */
public class WarehouseLocationRefDValidator extends AbstractValidator {

    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Map<String, ExtendedDataEntity> wareLocNumToDataEntity = new HashMap<>(dataEntities.length);
        Long userId = UserServiceHelper.getCurrentUserId();
        //根据删除权限获取的组织
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, "05", "=9Q86DR2P+Q", "bd_warelocareference", "4715e1f1000000ac", true);
        List<Long> hasPermOrgIds = hasPermOrgResult.getHasPermOrgs();
        Set<Object> warehouseSet = new HashSet<>();
        Set<Object> locationSet = new HashSet<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            DynamicObject warehouse = (DynamicObject) entity.get("warehouse");
            DynamicObject location = (DynamicObject) entity.get("location");
            // A record missing either its warehouse or its location is skipped: it is neither
            // permission-checked nor searched for stock.
            if (warehouse != null && location != null) {
                //是否有删除权限
                if (!hasPermOrgResult.hasAllOrgPerm() && !hasPermOrgIds.contains(warehouse.getLong("createorg.id"))) {
                    String msg = String.format(ResManager.loadKDString("您没有组织%s的权限，不能删除该组织下的仓库仓位关系。",
                        "WarehouseLocationRefDValidator_3", "bd-sbd-opplugin"), warehouse.get("createorg.name"));
                    this.addErrorMessage(dataEntity, msg);
                } else {
                    warehouseSet.add(warehouse.getPkValue());
                    locationSet.add(location.getPkValue());
                    // For example, warehouse "WH01" and location "L02" give "WH01_L02", the same
                    // form showWareLocationInvMsg builds from query rows.
                    wareLocNumToDataEntity.put(warehouse.get("number") + "_" + location.get("number"), dataEntity);
                }
            }
        }

        DataSet invSet = this.getWareLocationInv(warehouseSet, locationSet);
        if (invSet == null) {
            return;
        }
        // The finally block closes the DataSet even when adding messages throws.
        try {
            if (invSet.hasNext()) {
                if (dataEntities.length == 1) {
                    String msg = ResManager.loadKDString("请先将仓位的库存消耗完后，再删除仓位。",
                        "WarehouseLocationRefDValidator_1", "bd-sbd-opplugin");
                    this.addErrorMessage(this.dataEntities[0], msg);
                } else {
                    this.showWareLocationInvMsg(invSet, wareLocNumToDataEntity);
                }
            }
        } finally {
            invSet.close();
        }
    }

    private DataSet getWareLocationInv(Set<Object> warehouseSet, Set<Object> locationSet) {
        QFilter locationFilter = new QFilter("location", "in", locationSet);
        // A balance counts as stock when any of baseqty, qty or qty2nd is nonzero.
        QFilter qtyFilter = new QFilter("baseqty", "!=", 0);
        qtyFilter.or("qty", "!=", 0)
            .or("qty2nd", "!=", 0);
        // Warehouse and location are filtered separately, so pairs never deleted together can come
        // back. Deleting WH1/L1 and WH2/L2 also matches stock at WH1/L2; that row's key is not in
        // the map and is skipped below.
        QFilter filter2 = new QFilter("warehouse", "in", warehouseSet);
        filter2.and(qtyFilter)
            .and(locationFilter);

        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
            "im_inv_realbalance", "location.number,warehouse.number", filter2.toArray(), null);
        // distinct leaves one row per warehouse/location pair, however many balance rows hold
        // stock.
        return dataSet.distinct();
    }

    private void showWareLocationInvMsg(DataSet invDataSet, Map<String, ExtendedDataEntity> wareLocNumToDataEntity) {
        while (invDataSet.hasNext()) {
            if (dataEntities != null && dataEntities.length == 1) {
                String msg = ResManager.loadKDString("请先将仓位的库存消耗完后，再删除仓位。",
                    "WarehouseLocationRefDValidator_1", "bd-sbd-opplugin");
                this.addErrorMessage(dataEntities[0], msg);
            }
            Row row = invDataSet.next();
            String locationNum = row.getString("location.number");
            String warehouseNum = row.getString("warehouse.number");
            // The lookup key is built the same way as in validate, so only pairs from permitted
            // records can match.
            ExtendedDataEntity extendedDataEntity = wareLocNumToDataEntity.get(warehouseNum + "_" + locationNum);
            if (extendedDataEntity == null) {
                continue;
            }
            String msg = String.format(ResManager.loadKDString("请先将%1$s仓库对应的%2$s仓位库存消耗完后，再关闭仓位管理。",
                "WarehouseLocationRefDValidator_2", "bd-sbd-opplugin"), warehouseNum, locationNum);
            this.addErrorMessage(extendedDataEntity, msg);
        }
    }

}
