// Stand-in for the host platform: a combo box field; its items are kept in the view's control state.
package kd.bos.form.field;

import java.util.List;

import kd.bos.mvc.form.FormView;

public class ComboEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> items) {
        ((FormView) getView()).getControlState(getKey()).put("comboItems", items);
    }
}
