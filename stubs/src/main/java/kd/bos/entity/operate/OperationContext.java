// Stands in for the host platform's class of that name: parameters shared by one operation's events.
package kd.bos.entity.operate;

import java.util.Map;

public class OperationContext {
    private Map<String, Object> parameter;

    public Map<String, Object> getParameter() {
        return parameter;
    }

    public void setParameter(Map<String, Object> parameter) {
        this.parameter = parameter;
    }
}
