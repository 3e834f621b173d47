// Stand-in for the host platform: hears items being removed from a selected-items list.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {

    void RemoveClick(F7SelectedListRemoveEvent event);
}
