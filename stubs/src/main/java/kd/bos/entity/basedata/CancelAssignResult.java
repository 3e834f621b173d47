// Stand-in for the host platform: the outcome of cancelling one row's assignment to one org.
package kd.bos.entity.basedata;

public class CancelAssignResult {

    private boolean success = true;
    private String errorMsg;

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
}
