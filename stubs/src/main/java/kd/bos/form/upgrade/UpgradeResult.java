// Stands in for the host platform's class of that name: the outcome of an upgrade step.
package kd.bos.form.upgrade;

import java.util.HashMap;
import java.util.Map;

public class UpgradeResult {
    private boolean success = true;
    private String log = "";
    private String errorInfo;
    private String el;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public void setEl(String el) {
        this.el = el;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("success", success);
        map.put("log", log);
        map.put("errorInfo", errorInfo);
        map.put("el", el);
        return map;
    }
}
