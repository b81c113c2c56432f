/*
 * Finds a requirement type id for each organization and material pair, using the
 * manufacturing-strategy setup. getRequireType first reads the strategy configuration for the bill
 * type to choose an optional project-requirement filter. For each organization it then maps each
 * material to a strategy group through its inventory info, and picks the highest-priority strategy
 * entry in each group. The requirement type from that entry is kept only if it is among the loaded
 * requirement types with status "C" and enable "1"; otherwise the value is 0.
 */
package kd.bd.sbd.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.mservice.api.RequireTypeService;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class RequireTypeServiceImpl implements RequireTypeService {

    public static final String BD_MANUSTRCONFIG = "bd_manustrconfig";
    public static final String BD_MANUSTRATEGYGROUP = "bd_manustrategygroup";

    @Override
    public Map<String, Long> getRequireType(Map<Long, Set<Long>> orgmaterials, final String billType) {

        final Map<String, Long> result = new HashMap<>(16);

        // An empty or null map, or an empty bill type, returns an empty map and runs no query.
        if (orgmaterials == null || orgmaterials.isEmpty() || billType.isEmpty()) {
            return result;
        }
        final QFilter statusFilter = new QFilter("status","=", "C");
        final QFilter enableFilter = new QFilter("enable","=", "1");

        final QFilter billentityqf = new QFilter("entryentity.billentity","=", billType);
        // 按需类型过滤项目
        QFilter aloneDemandtypeFilter = null;
        // Every matching configuration row is read. The last row whose value is A, B or C sets the
        // filter, and any other value leaves it as it was. If no row sets it, the filter stays
        // null and strategy entries are later not limited by projectreq.
        try (final DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), BD_MANUSTRCONFIG,
                "entryentity.alonedemandtype", new QFilter[] { statusFilter, enableFilter, billentityqf }, null)) {
            for (Row row : queryDataSet) {
                String aloneDemandtype = row.getString("entryentity.alonedemandtype");
                if (aloneDemandtype == null) {
                    continue;
                }
                if ("C".equals(aloneDemandtype)) {
                    // 项目
                    aloneDemandtypeFilter = new QFilter("entryentity.manustrategy.requiretype.projectreq", "=", "1");
                } else if ("A".equals(aloneDemandtype) || "B".equals(aloneDemandtype)) {
                    // Both A and B limit the entries to those with projectreq "0".
                    aloneDemandtypeFilter = new QFilter("entryentity.manustrategy.requiretype.projectreq", "=", "0");
                }
            }
        }

        //获取bd_materialinventoryinfo生产策略组
        for (Map.Entry<Long, Set<Long>> orgmaterial :  orgmaterials.entrySet()){
            final Long orgId = orgmaterial.getKey();
            final Set<Long> materialIds = orgmaterial.getValue();

            // This filter limits the inventory-info query to records that this organization can
            // use as base data.
            final QFilter idFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo",orgId);

            final QFilter materialFilter = new QFilter("masterid.id","in", materialIds);

            final Map<Long,Long> materialmanustrategygroupMap = new HashMap<>(16);

            try (final DataSet materialDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialinventoryinfo",
                    "id,masterid,createorg,manustrategygroup", new QFilter[] { idFilter, materialFilter, statusFilter, enableFilter }, null)) {
                // The first row for a material fills its group, and a row created by this
                // organization then replaces it. For example, rows for material 5 with createorg 7
                // and group 10, then createorg orgId and group 20, give 20. A row in the other
                // order also gives 20.
                for (Row materialInvInfo : materialDataSet) {
                    final Long masterid = materialInvInfo.getLong("masterid");
                    final Long manustrategygroupId = materialInvInfo.getLong("manustrategygroup");
                    if (materialmanustrategygroupMap.get(masterid) == null) {
                        materialmanustrategygroupMap.put(masterid, manustrategygroupId);
                    }
                    if (orgId.equals(materialInvInfo.getLong("createorg"))) {
                        materialmanustrategygroupMap.put(masterid, manustrategygroupId);
                    }
                }
            }

            final List<QFilter> qFilters = new ArrayList<>(6);
            qFilters.add(new QFilter("status","=", "C"));
            qFilters.add(new QFilter("enable","=", "1"));
            // These are loaded before the group filters are added to the same list. Their ids are
            // used only in the membership check further down.
            final Map<Object, DynamicObject> requireTypes =
                    BusinessDataServiceHelper.loadFromCache("bd_requiretype", "id", qFilters.toArray(new QFilter[0]));

            qFilters.add(new QFilter("id","in", materialmanustrategygroupMap.values()));
            qFilters.add(new QFilter("entryentity.manustrategy.status","=", "C"));
            qFilters.add(new QFilter("entryentity.manustrategy.enable","=", "1"));
            if (aloneDemandtypeFilter != null) {
                qFilters.add(aloneDemandtypeFilter);
            }
            final Map<Long,Long> requireMap = new HashMap<>(16);
            final Map<Long,Integer> lastPriorityMap = new HashMap<>(16);
            try (final DataSet manustrategyDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), BD_MANUSTRATEGYGROUP,
                    "id,entryentity.manustrategy.requiretype,entryentity.priority", qFilters.toArray(new QFilter[0]), null)) {

                // Each group keeps the requirement type of its highest-priority entry, and a null
                // priority counts as 0. Because ties pass ">=", the later row wins: priorities 2,
                // 5, 5 keep the second 5.
                for (Row data : manustrategyDataSet) {
                    final Long manustrategygroupId = data.getLong("id");
                    final Integer entryPriority = data.getInteger("entryentity.priority");
                    final int priority = entryPriority == null ? 0 : entryPriority;
                    final Integer lastPriority = lastPriorityMap.getOrDefault(manustrategygroupId, 0);

                    if (priority >= lastPriority) {
                        requireMap.put(manustrategygroupId, data.getLong("entryentity.manustrategy.requiretype"));
                        lastPriorityMap.put(manustrategygroupId, priority);
                    }
                }
            }

            for (final Long materialId : materialIds) {
                // A material with no inventory row gets group 0. Its lookup then gives requirement
                // 0, unless a group with id 0 was returned.
                final Long manustrategygroupId = materialmanustrategygroupMap.getOrDefault(materialId, 0L);
                final Long requireId = requireMap.getOrDefault(manustrategygroupId, 0L);
                // The key is the two ids joined with nothing between them, so org 12 and material
                // 345 give "12345".
                final String key = orgId + "" + materialId;
                // A requirement id that was not among the loaded requirement types is stored as 0
                // rather than left out.
                if (!requireTypes.containsKey(requireId)) {
                    result.put(key, 0L);
                    continue;
                }
                result.put(key, requireId);
            }
        }
        return result;
    }

}
