// Stand-in for the host platform: the edit control of a reference field; its filter is kept in the view for its F7.
package kd.bos.form.field;

import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {

    public void setQFilter(QFilter filter) {
        ((FormView) getView()).getControlState(getKey()).put("qfilter", filter);
    }
}
