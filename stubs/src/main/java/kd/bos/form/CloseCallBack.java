// Stand-in for the host platform: names the callback that a closed child form's return data is handed to.
package kd.bos.form;

public class CloseCallBack {

    private final String actionId;

    /**
     * The plugin is dropped here; the platform keeps it to route the callback.
     */
    public CloseCallBack(Object plugin, String actionId) {
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}
