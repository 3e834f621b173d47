// Stand-in for the host platform: a listener of a tab control's tab clicks.
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent event);
}
