// Stand-in for the host platform: a progress bar; its state (started, percent, text) is kept in the
// view, and Host.progress raises its listeners' onProgress as the client's timer would.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgresssListener;
import kd.bos.mvc.form.FormView;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public List<ProgresssListener> getProgressListeners() {
        return listeners;
    }

    public void setPercent(int percent, String text) {
        ((FormView) getView()).getControlState(getKey()).put("percent", percent);
        ((FormView) getView()).getControlState(getKey()).put("text", text);
    }

    public void start() {
        ((FormView) getView()).getControlState(getKey()).put("started", Boolean.TRUE);
    }

    public void stop() {
        ((FormView) getView()).getControlState(getKey()).put("started", Boolean.FALSE);
    }
}
