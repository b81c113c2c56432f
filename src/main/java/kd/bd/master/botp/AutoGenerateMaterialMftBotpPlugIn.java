/*
 * Sets the supply organization of each bd_materialmftinfo entity produced by a conversion to its
 * creating organization, but only when that organization is an inventory organization.
 * afterConvert handles creating organizations that already carry the fisinventory property on the
 * spot, and collects the ids of those that lack it. setUnFields then runs one bos_org query for
 * those ids and applies the same rule to the results. Entities with no creating organization are
 * left untouched.
 */
package kd.bd.master.botp;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AutoGenerateMaterialMftBotpPlugIn extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only target entities with this key are processed; other entities in the converted set
        // are not touched.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("bd_materialmftinfo");
        // Holds the ids of creating organizations whose loaded object lacks fisinventory. It is a
        // set, so an organization shared by many entities is queried only once.
        Set<Long> orgIds = new HashSet<>(16);
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject dataEntity = entity.getDataEntity();
            DynamicObject createorg = dataEntity.getDynamicObject("createorg");
            if (createorg != null) {
                // 创建组织已带存货组织属性
                if (createorg.containsProperty("fisinventory")) {
                    boolean fisinventory = createorg.getBoolean("fisinventory");
                    // 只有存货组织才设置供应组织
                    if (fisinventory) {
                        dataEntity.set("supplyorgunitid", createorg);
                    }
                } else {
                    // 未带该属性，收集组织id后查询是否是存货组织
                    orgIds.add(createorg.getLong("id"));
                }
            }
        }
        // 查询组织信息是否存货组织并设置供应组织
        setUnFields(orgIds, entitys);
    }

    /**
     * 查询组织信息并设置供应组织
     *
     * @param orgIds   组织信息
     * @param entitys  基础数据实体
     */
    private void setUnFields(Set<Long> orgIds, ExtendedDataEntity[] entitys) {
        // An empty set means afterConvert already resolved every creating organization, so no
        // query is run.
        if (!orgIds.isEmpty()) {
            // Only id and fisinventory are fetched, and ids with no bos_org row are absent from
            // the result.
            DynamicObjectCollection query =
                    QueryServiceHelper.query(
                            "bos_org",
                            "id,fisinventory",
                            new QFilter[] {new QFilter("id", "in", orgIds)});
            // 是否存货组织
            Map<Long, Boolean> orgInfo =
                    query.stream()
                            .collect(
                                    Collectors.toMap(
                                            t -> t.getLong("id"), t -> t.getBoolean("fisinventory")));
            for (ExtendedDataEntity entity : entitys) {
                DynamicObject dataEntity = entity.getDataEntity();
                DynamicObject createorg = dataEntity.getDynamicObject("createorg");
                // This is the same containsProperty test as in afterConvert, so only the entities
                // whose ids were collected are handled here, and entities set earlier are not
                // visited again.
                if (createorg != null && !createorg.containsProperty("fisinventory")) {
                    long id = createorg.getLong("id");
                    // An id missing from the result counts as not inventory. Example: querying
                    // {101, 102} where only 101 comes back as true sets the supply organization
                    // only on entities created by 101.
                    boolean fisinventory =
                            orgInfo.containsKey(id) && orgInfo.get(id) != null && orgInfo.get(id);
                    if (fisinventory) {
                        dataEntity.set("supplyorgunitid", createorg);
                    }
                }
            }
        }
    }
}
