package kd.bd.assistant.api;

import java.util.Map;
import java.util.Set;

/**
 * 基础资料WBS查询接口
 */
public interface BdWbsService {
    
    /**
     * 查询WBS基础资料
     */
    Map<String, Object> queryBdWbs(String code, String name, Boolean enabled, Boolean leafOnly, Boolean includeSub);
    
    /**
     * 按项目查询WBS基础资料
     */
    Map<String, Object> queryBdWbsForProject(Set<Long> projectIds, Set<Long> wbsIds, Boolean enabled, Boolean leafOnly, Boolean includeSub);
}
