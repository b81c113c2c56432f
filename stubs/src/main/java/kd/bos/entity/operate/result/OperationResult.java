// Stands in for the host platform's class of that name: what an operation returns.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private final List<IOperateInfo> infos = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public void addErrorInfo(IOperateInfo info) {
        infos.add(info);
        success = false;
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return infos;
    }

    /**
     * Gives the same list as getAllErrorInfo, since this stub keeps no validation results, unlike
     * the host platform's class, which also adds validator errors.
     */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(success ? "success " + successPkIds : "failed");
        if (message != null) {
            sb.append(": ").append(message);
        }
        infos.forEach(i -> sb.append("\n  ").append(i.getMessage()));
        return sb.toString();
    }
}
