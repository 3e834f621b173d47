// Stand-in for the host platform: the edit control of an org field; its caption is kept in the view.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.mvc.form.FormView;

public class OrgEdit extends BasedataEdit {

    public void setCaption(LocaleString caption) {
        ((FormView) getView()).getControlState(getKey()).put("caption", caption == null ? null : caption.getLocaleValue());
    }

    public void setOrgFunc(String orgFunc) {
        ((FormView) getView()).getControlState(getKey()).put("orgFunc", orgFunc);
    }
}
