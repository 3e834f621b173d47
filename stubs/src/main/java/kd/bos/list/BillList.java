// Stand-in for the host platform: the grid of a list; its rows are the entity's rows that pass the list plugins' filters.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {

    /** Drops the ticked rows. */
    public void clearSelection() {
        getSelectedRows().clear();
    }

    public EntryState getEntryState() {
        return new EntryState();
    }

    /** Drops the ticked rows, as the grid does when it is asked to clear its selection. */
    public void setClearSelection(boolean clear) {
        if (clear) {
            getSelectedRows().clear();
        }
    }

    public ListModel getListModel() {
        return new ListModel(((IListView) getView()).getBillFormId());
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    /** The list is read anew from the store each time it is shown, so nothing is kept to refresh. */
    public void refresh() {
    }
}
