// Stands in for the host platform's class of that name: base-data control from the store.
// bd_bdctrlstrtgy rows (entity, ctrlview, ctrlstrategy, useorgfunc) give an entity's control;
// bd_basedata_assign rows (entity, dataid, useorg) its assignments; bos_org_structure the orgs of a view.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BaseDataServiceHelper {

    private static DynamicObject ctrl(String entity) {
        return BusinessDataServiceHelper.loadSingle("bd_bdctrlstrtgy", new QFilter[] {new QFilter("entity", "=", entity)});
    }

    /**
     * Rows an org may use: its own, globally shared ones ("5"), ones shared within the control view by a
     * superior org ("6"), and ones assigned to it.
     */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return getBaseDataFilter(entity, ctrl(entity), orgId);
    }

    private static QFilter getBaseDataFilter(String entity, DynamicObject ctrl, Long orgId) {
        List<Long> superiors = ctrl == null ? new ArrayList<>()
                : OrgUnitServiceHelper.getAllSuperiorOrgs(String.valueOf(ctrl.get("ctrlview_id") == null ? ctrl.getString("ctrlview") : ctrl.get("ctrlview_id")), orgId);
        List<Long> assigned = new ArrayList<>();
        for (DynamicObject a : MemoryStore.load("bd_basedata_assign", new QFilter[] {new QFilter("entity", "=", entity),
            new QFilter("useorg", "=", orgId)}, null, -1)) {
            assigned.add(a.getLong("dataid"));
        }
        QFilter shared = new QFilter("ctrlstrategy", "=", "6").and(new QFilter("createorg", "in", superiors));
        return new QFilter("createorg", "=", orgId).or(new QFilter("ctrlstrategy", "=", "5")).or(shared)
                .or(new QFilter("id", "in", assigned));
    }

    /**
     * withCreateOrg is ignored in this stub, and each org's part of the filter always includes the
     * rows that org created. The platform's method acts on the flag.
     */
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, Boolean withCreateOrg) {
        DynamicObject ctrl = ctrl(entity);
        QFilter result = null;
        for (Long orgId : orgIds) {
            QFilter f = getBaseDataFilter(entity, ctrl, orgId);
            result = result == null ? f : result.or(f);
        }
        return result == null ? new QFilter("id", "in", Collections.emptyList()) : result;
    }

    public static DynamicObject getCtrlview(String entity) {
        DynamicObject ctrl = ctrl(entity);
        return ctrl == null ? null : ctrl.getDynamicObject("ctrlview");
    }

    public static String getUseOrgFunc(String entity) {
        DynamicObject ctrl = ctrl(entity);
        return ctrl == null ? null : ctrl.getString("useorgfunc");
    }

    /** No entity has a control plug-in bound here. */
    public static IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entity) {
        return null;
    }

    public static DynamicObject getDefaultCtrlStrtgy(String entity) {
        return ctrl(entity);
    }

    /** The entity's control strategy, the same for every org. */
    public static String getBdCtrlStrgy(String entity, String orgId) {
        DynamicObject ctrl = ctrl(entity);
        return ctrl == null ? null : ctrl.getString("ctrlstrategy");
    }

    public static Map<String, String> getBdCtrlStrgyBatch(String entity, List<Long> orgIds) {
        Map<String, String> result = new LinkedHashMap<>();
        String strategy = getBdCtrlStrgy(entity, null);
        if (strategy != null) {
            for (Long orgId : orgIds) {
                result.put(String.valueOf(orgId), strategy);
            }
        }
        return result;
    }

    /** The orgs that may create the entity's rows: the control units of its control view. */
    public static List<Long> getCreateOrgList(String entity, String appId) {
        List<Long> result = new ArrayList<>();
        DynamicObject view = getCtrlview(entity);
        if (view == null) {
            return result;
        }
        for (DynamicObject row : MemoryStore.load("bos_org_structure", new QFilter[] {new QFilter("view", "=", view.getPkValue()),
            new QFilter("isctrlunit", "=", Boolean.TRUE)}, null, -1)) {
            result.add(row.getLong("org"));
        }
        return result;
    }

    public static DynamicObjectCollection getAllUseOrg(String entity) {
        DynamicObject view = getCtrlview(entity);
        QFilter f = view == null ? null : new QFilter("id", "in", OrgUnitServiceHelper.getAllOrgByViewId(DynamicObject.toLong(view.getPkValue()), false));
        return MemoryStore.query("bos_org", "id,number,name", new QFilter[] {f}, "id", -1);
    }

    /** The units a material may use: its base unit and those of its bd_multimeasureunit rows. */
    public static List<Long> getAssistMUListResult(Long materialId, Long baseUnitId, String type) {
        return getAssistMUListResult(materialId, baseUnitId, type, Boolean.FALSE);
    }

    /**
     * In this stub, type and withBaseUnit are ignored: the base unit is put first whenever it is
     * set and not 0, whatever withBaseUnit says. The platform's method acts on both arguments.
     */
    public static List<Long> getAssistMUListResult(Long materialId, Long baseUnitId, String type, Boolean withBaseUnit) {
        List<Long> result = new ArrayList<>();
        if (baseUnitId != null && baseUnitId != 0L) {
            result.add(baseUnitId);
        }
        for (DynamicObject row : MemoryStore.load("bd_multimeasureunit", new QFilter[] {new QFilter("materialid", "=", materialId)}, null, -1)) {
            long unit = row.getLong("measureunitid");
            if (unit != 0L && !result.contains(unit)) {
                result.add(unit);
            }
        }
        return result;
    }

    /**
     * createOrgId and appId are ignored in this stub, so every assignment of the listed data is
     * returned, whichever org created the data. The platform's method takes them into account.
     */
    public static AssignQueryResponse assignQueryByData(List<Long> dataIds, String entity, Long createOrgId, String appId) {
        Map<Long, List<Long>> data = new HashMap<>();
        for (DynamicObject a : MemoryStore.load("bd_basedata_assign", new QFilter[] {new QFilter("entity", "=", entity),
            new QFilter("dataid", "in", dataIds)}, null, -1)) {
            data.computeIfAbsent(a.getLong("dataid"), k -> new ArrayList<>()).add(a.getLong("useorg"));
        }
        return new AssignQueryResponse(true, data);
    }
}
