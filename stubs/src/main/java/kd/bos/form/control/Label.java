// Stand-in for the host platform: a label; its text is kept in the view's control state.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class Label extends Control {

    public void setText(String text) {
        ((FormView) getView()).getControlState(getKey()).put("text", text);
    }
}
