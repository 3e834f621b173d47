// Stand-in for the host platform: hears a list row being clicked.
package kd.bos.list.events;

public interface ListRowClickListener {

    void listRowClick(ListRowClickEvent listRowClickEvent);
}
