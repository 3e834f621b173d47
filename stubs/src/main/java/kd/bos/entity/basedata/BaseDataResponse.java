// Stand-in for the host platform: the answer of a base data service: success, error text and the errors by id.
package kd.bos.entity.basedata;

import java.util.HashMap;
import java.util.Map;

public class BaseDataResponse {

    private boolean success = true;
    private String errorMsg;
    private final Map<Long, Map<Long, String>> result = new HashMap<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Map<Long, Map<Long, String>> getResult() {
        return result;
    }
}
