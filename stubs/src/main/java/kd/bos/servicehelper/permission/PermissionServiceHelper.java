// Stands in for the host platform's class of that name: permissions and roles granted by the host's part.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.model.AdminType;

public class PermissionServiceHelper {
    /** Grants {user, org (0 for every org), entity, permission item}. */
    private static final List<Object[]> GRANTS = new CopyOnWriteArrayList<>();
    private static final Set<Long> ADMINS = ConcurrentHashMap.newKeySet();
    private static final Map<Long, Set<String>> ROLES = new ConcurrentHashMap<>();

    /** The host's part: grants a user a permission item on an entity in an org (0: in every org). */
    public static void grant(long userId, long orgId, String entity, String permItem) {
        GRANTS.add(new Object[] {userId, orgId, entity, permItem});
    }

    public static void setAdmin(long userId) {
        ADMINS.add(userId);
    }

    public static void reset() {
        GRANTS.clear();
        ADMINS.clear();
        ROLES.clear();
    }

    private static boolean granted(long userId, long orgId, String entity, String permItem) {
        for (Object[] g : GRANTS) {
            if ((Long) g[0] == userId && ((Long) g[1] == 0L || (Long) g[1] == orgId) && g[2].equals(entity) && g[3].equals(permItem)) {
                return true;
            }
        }
        return false;
    }

    /**
     * dimType and appId are ignored in this stub; only the user, org, entity and item of a grant
     * are matched. The platform's method takes them into account.
     */
    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entityNum, String permItemId) {
        return granted(userId, orgId, entityNum, permItemId) ? 1 : 0;
    }

    public static int checkPermission(long userId, Long orgId, String appId, String entityNum, String permItemId) {
        return granted(userId, orgId == null ? 0L : orgId, entityNum, permItemId) ? 1 : 0;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return permOrgs(userId, entityNum, permItemId);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum, String permItemId) {
        return permOrgs(userId, entityNum, permItemId);
    }

    /**
     * viewType, appId and includeSub are ignored in this stub. A grant on an org covers that org
     * alone and never reaches its subordinates, whatever includeSub says, while the platform's
     * method acts on these arguments.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum, String permItemId, boolean includeSub) {
        return permOrgs(userId, entityNum, permItemId);
    }

    private static HasPermOrgResult permOrgs(long userId, String entityNum, String permItemId) {
        boolean all = false;
        List<Long> orgs = new ArrayList<>();
        for (Object[] g : GRANTS) {
            if ((Long) g[0] == userId && g[2].equals(entityNum) && g[3].equals(permItemId)) {
                all |= (Long) g[1] == 0L;
                if ((Long) g[1] != 0L && !orgs.contains(g[1])) {
                    orgs.add((Long) g[1]);
                }
            }
        }
        boolean allOrgs = all;
        return new HasPermOrgResult() {
            @Override
            public boolean hasAllOrgPerm() {
                return allOrgs;
            }

            @Override
            public List<Long> getHasPermOrgs() {
                return orgs;
            }
        };
    }

    /**
     * adminType is ignored in this stub: any user added through setAdmin counts as an admin of
     * every type.
     */
    public static boolean isAdminUser(long userId, AdminType adminType) {
        return ADMINS.contains(userId);
    }

    public static Set<String> getRolesByUser(long userId) {
        return new HashSet<>(ROLES.getOrDefault(userId, new HashSet<>()));
    }

    /** Gives the user the roles listed per org; with {@code assign} false, takes them from the user. */
    public static boolean userAssignRole(long userId, String dimType, Map<Long, List<String>> assignInfo, Object adminAssign, boolean assign) {
        Set<String> roles = ROLES.computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet());
        if (assignInfo != null) {
            for (List<String> listed : assignInfo.values()) {
                if (assign) {
                    roles.addAll(listed);
                } else {
                    roles.removeAll(listed);
                }
            }
        }
        return true;
    }
}
