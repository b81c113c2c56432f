// Stands in for the host platform's class of that name: the outcome of saving a parameter.
package kd.bos.entity.param;

public class ParamOperationResult {
    private final boolean success;

    public ParamOperationResult(boolean success, String message) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
