// Stand-in for the host platform: the result of an operation: success, the ids it succeeded on, and the errors met.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    /** Adds an error of a row or of the operation: its message joins the errors and the operation fails. */
    public void addErrorInfo(OperateErrorInfo info) {
        errors.add(info.getMessage());
        success = false;
    }

    public void addSuccessPkId(Object pk) {
        if (!successPkIds.contains(pk)) {
            successPkIds.add(pk);
        }
    }

    /** The errors met, one message each. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> infos = new ArrayList<>();
        for (String error : errors) {
            infos.add(() -> error);
        }
        return infos;
    }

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

    /** The validators' and the operation's error messages; the stand-in's own reading. */
    public List<String> getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", message=" + message + ", errors=" + errors + "}";
    }
}
