// Stand-in for the host platform: raised when the user turns a list's page.
package kd.bos.form.events;

import java.util.EventObject;

public class PagerClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public PagerClickEvent(Object source) {
        super(source);
    }
}
