// Stand-in for the host platform: the design of a button.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp<ButtonAp> {

    public ButtonAp(String key, String visible) {
        super(key, visible);
    }
}
