// Stand-in for the host platform: the result an open-API service hands back to its caller.
package kd.bos.entity.api;

public class ApiResult {

    private boolean success;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult r = new ApiResult();
        r.success = true;
        r.data = data;
        return r;
    }

    public static ApiResult fail(String message) {
        ApiResult r = new ApiResult();
        r.message = message;
        return r;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        Object d = data instanceof Object[] ? java.util.Arrays.toString((Object[]) data) : data;
        return "ApiResult{success=" + success + ", message=" + message + ", data=" + d + "}";
    }
}
