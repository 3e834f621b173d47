// Stand-in for the host platform: the rows before an operation's transaction: the valid ones may be removed, and the operation cancelled.
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs {

    public boolean cancel;
    private String cancelMessage;
    private final List<ExtendedDataEntity> valid;
    private final DynamicObject[] rows;

    public BeforeOperationArgs(List<ExtendedDataEntity> valid) {
        this.valid = valid;
        rows = new DynamicObject[valid.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = valid.get(i).getDataEntity();
        }
    }

    /**
     * The rows the operation's transaction was started with, the validators' refused ones left
     * out; a plugin's removal from the valid ones doesn't change them.
     */
    public DynamicObject[] getDataEntities() {
        return rows;
    }

    public List<ExtendedDataEntity> getValidExtDataEntities() {
        return valid;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
