// Stand-in for the host platform: raised when the user clicks a list row.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

public class ListRowClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final ListSelectedRow currentListSelectedRow;
    private boolean cancel;

    public ListRowClickEvent(Object source, ListSelectedRow currentListSelectedRow) {
        super(source);
        this.currentListSelectedRow = currentListSelectedRow;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return currentListSelectedRow;
    }

    /** The rows ticked in the list clicked. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedRowCollection() {
        if (getSource() instanceof kd.bos.list.BillList) {
            return ((kd.bos.list.BillList) getSource()).getSelectedRows();
        }
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        rows.add(currentListSelectedRow);
        return rows;
    }
}
