// Stand-in for the host platform: the grid of a list; its rows are the entity's rows that pass the list plugins' filters.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    /** The list is read anew from the store each time it is shown, so nothing is kept to refresh. */
    public void refresh() {
    }
}
