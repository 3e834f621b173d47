// Stand-in for the host platform: a tab control; its current tab is kept in the view, and
// Host.selectTab raises its listeners' tabSelected as a user's click on a tab does.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.form.FormView;

public class Tab extends Control {

    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void activeTab(String tabKey) {
        ((FormView) getView()).getControlState(getKey()).put("currentTab", tabKey);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public String getCurrentTab() {
        return (String) ((FormView) getView()).getControlState(getKey()).get("currentTab");
    }

    public List<TabSelectListener> getTabSelectListeners() {
        return listeners;
    }
}
