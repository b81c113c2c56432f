/*
 * Checks that each serial-number record's current warehouse belongs to its current inventory org
 * and that its current location belongs to that warehouse. A first pass over all records collects
 * org and warehouse ids, and getAllWarehouseSetup turns them into one batch load of setup rows.
 * That load fills a map keyed by org pk followed by warehouse pk. A second pass looks up each
 * record's key in the map, then matches the location against the warehouse's location entries.
 * Each failure adds an error message to that record.
 */
package kd.bd.sbd.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 序列号仓库仓位校验
 */
public class SnWarehouseValidator extends AbstractValidator {
    @Override
    public Set<String> preparePropertys() {
        // Adds the three fields that validate reads to the properties requested for the data
        // entities.
        Set<String> props = super.preparePropertys();
        props.add("curinvorg");
        props.add("curwarehous");
        props.add("curlocation");
        return props;
    }

    public void validate() {
        Map<String, DynamicObject> warehouseSetupMap = new HashMap<>(16);

        // Ids from every record go into these sets, so the setup lookup runs once for the whole
        // batch, not once per record.
        Set<Long> orgs = new HashSet<>(16);
        Set<Long> warehouses = new HashSet<>(16);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            DynamicObject curinvOrg = data.getDynamicObject("curinvorg");
            if (curinvOrg != null) {
                orgs.add(curinvOrg.getLong("id"));
            }
            DynamicObject warehouse = data.getDynamicObject("curwarehous");
            if (warehouse != null) {
                warehouses.add(warehouse.getLong("id"));
            }
        }

        warehouseSetupMap.putAll(SnWarehouseValidator.getAllWarehouseSetup(orgs, warehouses));

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            DynamicObject curinvOrg = data.getDynamicObject("curinvorg");
            DynamicObject location = data.getDynamicObject("curlocation");
            DynamicObject warehouse = data.getDynamicObject("curwarehous");
            // A record with neither a warehouse nor a location has nothing to check and passes.
            if (location == null && warehouse == null) {
                continue;
            }
            if (curinvOrg == null && warehouse != null) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("仓库“{0}”必须关联当前组织，请补充当前组织。", "SBS-E-618088", "bd-sbd-opplugin", new Object[]{warehouse.getString("number")}));
                continue;
            }
            if (warehouse == null && location != null) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("仓位“{0}”必须关联仓库，请补充仓库。", "SBS-E-831732", "bd-sbd-opplugin", new Object[]{location.getString("number")}));
                continue;
            }

            // 仓库仓位校验
            String key = "";

            // The checks above mean both the org and the warehouse are non-null here. The key
            // joins the two pk strings with no separator: org pk 100 and warehouse pk 2005 give
            // "1002005", the same form getAllWarehouseSetup uses.
            if (warehouse != null && curinvOrg != null) {
                key = String.valueOf(curinvOrg.getPkValue()) + warehouse.getPkValue();
            }
            DynamicObject warehouseSetup = warehouseSetupMap.get(key);
            // This adds the error without continuing, so the location check below still runs for
            // the same record.
            if (warehouseSetup == null) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("仓库“{0}”不隶属于当前组织“{1}”。", "SBS-W-827416", "bd-sbd-opplugin", new Object[]{warehouse.getString("number"), curinvOrg.getString("number")}));
            }
            if (location != null) {
                // If the warehouse does not use locations, no location can belong to it.
                if (!warehouse.getBoolean("isopenlocation")) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("仓位“{0}”不隶属于仓库“{1}”。", "SBS-W-801306", "bd-sbd-opplugin", new Object[]{location.getString("number"), warehouse.getString("number")}));
                    continue;
                }

                Object locId = location.getPkValue();

                DynamicObjectCollection locationEntrys = warehouse.getDynamicObjectCollection("entryentity");
                boolean isLocationMatch = false;
                // Every entry is scanned and matched on location pk equality. Entries with an
                // empty location are ignored.
                for (DynamicObject locationEntry : locationEntrys) {
                    DynamicObject loc = locationEntry.getDynamicObject("location");
                    if (loc != null && loc.getPkValue().equals(locId)) {
                        isLocationMatch = true;
                    }
                }

                if (!isLocationMatch) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("仓位“{0}”不隶属于仓库“{1}”。", "SBS-W-801306", "bd-sbd-opplugin", new Object[]{location.getString("number"), warehouse.getString("number")}));

                }
            }
        }
    }

    /**
     * Returns an empty map when either id set is empty, so every lookup in validate then misses.
     * Otherwise it loads only the org and warehouse fields of enabled setups whose startstatus is
     * "B" and whose org and warehouse are in the given sets.
     */
    private static Map<String, DynamicObject> getAllWarehouseSetup(Set<Long> orgIds, Set<Long> warehouseIds) {
        Map<String, DynamicObject> warehouseSetupMap = new HashMap<>(16);
        if (orgIds.isEmpty() || warehouseIds.isEmpty()) {
            return warehouseSetupMap;
        }

        QFilter filter = new QFilter("org", "in", orgIds).and("warehouse", "in", warehouseIds).and("startstatus", "=", "B").and("enable", "=", true);
        Map<Object, DynamicObject> setUps = BusinessDataServiceHelper.loadFromCache("im_warehousesetup", "org,warehouse", filter.toArray());
        for (DynamicObject setupDym : setUps.values()) {

            DynamicObject org = setupDym.getDynamicObject("org");
            DynamicObject warehouse = setupDym.getDynamicObject("warehouse");

            // A setup missing its org or warehouse gets no key, so it can never match a record.
            if (org != null && warehouse != null) {
                String key = org.getPkValue().toString() + warehouse.getPkValue().toString();
                warehouseSetupMap.put(key, setupDym);
            }
        }

        return warehouseSetupMap;
    }
}
