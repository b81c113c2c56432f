/*
 * Declares one lookup that turns sets of ids grouped under a Long key, plus a form id, into Long
 * values keyed by String.
 */
package kd.bd.sbd.mservice.api;

import java.util.Map;
import java.util.Set;

public interface RequireTypeService {
    // 根据组织，根据组织的当前期间）
    public Map<String, Long> getRequireType(Map<Long, Set<Long>> param, String orgFormId);
}
