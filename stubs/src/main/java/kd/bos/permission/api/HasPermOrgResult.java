// Stands in for the host platform's interface of that name: the orgs a user holds a permission in.
package kd.bos.permission.api;

import java.util.List;

public interface HasPermOrgResult {
    boolean hasAllOrgPerm();

    List<Long> getHasPermOrgs();
}
