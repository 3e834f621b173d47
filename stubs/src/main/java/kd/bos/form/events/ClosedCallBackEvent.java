// Stand-in for the host platform: a child form closed, with its return data.
package kd.bos.form.events;

import java.util.EventObject;

public class ClosedCallBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String actionId;
    private final Object returnData;
    private transient kd.bos.form.IFormView view;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** The closed form's view. */
    public kd.bos.form.IFormView getView() {
        return view;
    }

    public void setView(kd.bos.form.IFormView view) {
        this.view = view;
    }
}
