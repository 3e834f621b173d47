// Stand-in for the host platform: a list of chosen items (value and text) shown beside a picker; its items live in the view's control state.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.mvc.form.FormView;

public class F7SelectedList extends Control {

    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public void addItems(List<ValueTextItem> items) {
        getItems().addAll(items);
    }

    /** The items shown. */
    @SuppressWarnings("unchecked")
    public List<ValueTextItem> getItems() {
        return (List<ValueTextItem>) ((FormView) getView()).getControlState(getKey()).computeIfAbsent("items", k -> new ArrayList<ValueTextItem>());
    }

    public void removeAllItems() {
        getItems().clear();
    }
}
