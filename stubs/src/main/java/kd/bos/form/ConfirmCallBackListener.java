// Stand-in for the host platform: names the callback that a confirm's answer is handed to.
package kd.bos.form;

public class ConfirmCallBackListener {

    private final String callBackId;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    /**
     * The plugin is dropped here; the platform calls back this plugin.
     */
    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this(callBackId);
    }

    public String getCallBackId() {
        return callBackId;
    }
}
