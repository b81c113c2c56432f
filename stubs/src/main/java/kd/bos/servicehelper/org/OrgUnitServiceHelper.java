// Stands in for the host platform's class of that name: orgs and their structures from the store
// (bos_org with parent; bos_org_structure rows of view, org, parent).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {

    /** The org without a parent, the smallest id first. */
    public static long getRootOrgId() {
        List<DynamicObject> roots = MemoryStore.load("bos_org", new QFilter[] {new QFilter("parent", "=", 0L)}, "id", 1);
        return roots.isEmpty() ? 0L : roots.get(0).getLong("id");
    }

    private static List<DynamicObject> structure(Object view) {
        QFilter f = new QFilter("view", "=", view).or(new QFilter("view.number", "=", String.valueOf(view)));
        return MemoryStore.load("bos_org_structure", new QFilter[] {f}, null, -1);
    }

    /**
     * includeDisabled is ignored in this stub: every org in the view's structure rows is returned,
     * disabled or not. The platform's method acts on the flag.
     */
    public static List<Long> getAllOrgByViewId(long viewId, boolean includeDisabled) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : structure(viewId)) {
            orgs.add(row.getLong("org"));
        }
        return orgs;
    }

    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        return subordinates(viewType, orgIds, includeSelf);
    }

    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        return subordinates(viewId, orgIds, includeSelf);
    }

    private static List<Long> subordinates(Object view, List<Long> orgIds, boolean includeSelf) {
        Map<Long, List<Long>> children = new HashMap<>();
        for (DynamicObject row : structure(view)) {
            children.computeIfAbsent(row.getLong("parent"), k -> new ArrayList<>()).add(row.getLong("org"));
        }
        Set<Long> result = new LinkedHashSet<>();
        List<Long> todo = new ArrayList<>(orgIds);
        if (includeSelf) {
            result.addAll(orgIds);
        }
        while (!todo.isEmpty()) {
            for (Long child : children.getOrDefault(todo.remove(0), new ArrayList<>())) {
                if (result.add(child)) {
                    todo.add(child);
                }
            }
        }
        return new ArrayList<>(result);
    }

    public static List<Long> getAllSuperiorOrgs(String viewType, long orgId) {
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject row : structure(viewType)) {
            parents.put(row.getLong("org"), row.getLong("parent"));
        }
        List<Long> result = new ArrayList<>();
        Long parent = parents.get(orgId);
        while (parent != null && parent != 0L && !result.contains(parent)) {
            result.add(parent);
            parent = parents.get(parent);
        }
        return result;
    }

    /** The orgs of the first view type that hand business to the second: the org's subordinates holding both. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, long orgId, boolean includeSelf) {
        List<Long> result = new ArrayList<>();
        List<Long> inTo = new ArrayList<>();
        for (DynamicObject row : structure(toViewType)) {
            inTo.add(row.getLong("org"));
        }
        for (Long org : subordinates(fromViewType, java.util.Collections.singletonList(orgId), includeSelf)) {
            if (inTo.contains(org)) {
                result.add(org);
            }
        }
        return result;
    }

    /** The given orgs that hold the duty (that stand in the structure of that view type). */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String duty) {
        List<Long> result = new ArrayList<>();
        for (DynamicObject row : structure(duty)) {
            if (orgIds.contains(row.getLong("org")) && !result.contains(row.getLong("org"))) {
                result.add(row.getLong("org"));
            }
        }
        return result;
    }

    /** The org itself or its nearest parent that is a company ("iscompany"), as id, number and name. */
    public static Map<String, Object> getCompanyfromOrg(Object orgId) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = MemoryStore.loadById("bos_org", orgId);
        Set<Object> seen = new LinkedHashSet<>();
        while (org != null && seen.add(org.getPkValue())) {
            if (org.getBoolean("iscompany")) {
                company.put("id", org.getLong("id"));
                company.put("number", org.getString("number"));
                company.put("name", org.getString("name"));
                return company;
            }
            org = MemoryStore.loadById("bos_org", org.getLong("parent"));
        }
        return company;
    }
}
