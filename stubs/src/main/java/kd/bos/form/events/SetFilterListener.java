// Stand-in for the host platform: a listener that adds filters to a list grid's rows.
package kd.bos.form.events;

public interface SetFilterListener {

    void setFilter(SetFilterEvent event);
}
