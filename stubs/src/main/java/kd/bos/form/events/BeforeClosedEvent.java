// Stand-in for the host platform: raised before a form closes.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * Cancel starts false and the data-change check flag starts true.
 */
public class BeforeClosedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    private boolean checkDataChange = true;

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
