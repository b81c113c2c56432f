// Stands in for the host platform's class of that name: the outcome of an upgrade step.
package kd.bos.service.upgrade;

public class UpgradeResult {
    private boolean success = true;
    private String errorInfo;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setLog(String log) {
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public void setEl(String el) {
    }
}
