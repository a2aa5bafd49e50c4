// Stand-in for the host platform: the result of an API call.
package kd.bos.entity.api;

public class ApiResult {

    private boolean success;
    private String message;

    public static ApiResult fail(String message) {
        ApiResult r = new ApiResult();
        r.success = false;
        r.message = message;
        return r;
    }
}
