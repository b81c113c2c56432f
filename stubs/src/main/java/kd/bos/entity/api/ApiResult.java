// Stands in for the host platform's class of that name: success flag, message and data of a call.
package kd.bos.entity.api;

public class ApiResult {
    private boolean success;

    public static ApiResult success(Object data) {
        ApiResult r = new ApiResult();
        r.success = true;
        return r;
    }

    public static ApiResult fail(String message) {
        ApiResult r = new ApiResult();
        return r;
    }

    public boolean getSuccess() {
        return success;
    }
}
