// Stand-in for the host platform: a tab page; its text is kept in the view as its caption.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class TabPage extends Control {

    public void setText(LocaleString text) {
        ((FormView) getView()).getControlState(getKey()).put("caption", text == null ? null : text.getLocaleValue());
    }
}
