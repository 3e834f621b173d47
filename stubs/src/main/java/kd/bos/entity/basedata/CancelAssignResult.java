// Stand-in for the host platform: the outcome of cancelling one row's assignment to one org.
package kd.bos.entity.basedata;

import java.util.ArrayList;
import java.util.List;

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

    private Long dataId;
    private List<Long> orgIds = new ArrayList<>();

    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }
}
