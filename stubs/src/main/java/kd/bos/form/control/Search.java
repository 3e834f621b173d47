// Stand-in for the host platform: a search box; Enter hands its text to the listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    /** Sets the text in the search box. */
    public void setSearchKey(String text) {
        ((kd.bos.mvc.form.FormView) getView()).getControlState(getKey()).put("text", text);
    }

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    public List<SearchEnterListener> getEnterListeners() {
        return enterListeners;
    }
}
