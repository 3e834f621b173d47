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
        if (!(getView() instanceof IListView)) {
            // a list grid on a form: its ticked rows are kept in the form's state
            return (ListSelectedRowCollection) state().computeIfAbsent("selectedRows", k -> new ListSelectedRowCollection());
        }
        return ((IListView) getView()).getSelectedRows();
    }

    /** The list is read anew from the store each time it is shown, so nothing is kept to refresh. */
    public void refresh() {
    }

    private final java.util.List<kd.bos.list.events.CreateListDataProviderListener> dataProviderListeners = new java.util.ArrayList<>();
    private final java.util.List<kd.bos.form.events.SetFilterListener> setFilterListeners = new java.util.ArrayList<>();

    public void addCreateListDataProviderListener(kd.bos.list.events.CreateListDataProviderListener listener) {
        dataProviderListeners.add(listener);
    }

    public void addSetFilterListener(kd.bos.form.events.SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    /** The grid lists another entity's rows (on a form, kept in the form's state). */
    public void changeBillFormId(String billFormId) {
        state().put("billFormId", billFormId);
    }

    public void clearData() {
        clearSelection();
    }

    public void clearEntryState() {
        clearSelection();
    }

    /** The row the user clicked last: the first ticked row, else a row without a key. */
    public kd.bos.entity.datamodel.ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? new kd.bos.entity.datamodel.ListSelectedRow(null) : rows.get(0);
    }

    public kd.bos.entity.filter.FilterParameter getQueryFilterParameter() {
        return (kd.bos.entity.filter.FilterParameter) state().computeIfAbsent("queryFilterParameter", k -> new kd.bos.entity.filter.FilterParameter());
    }

    public void setBillFormId(String billFormId) {
        state().put("billFormId", billFormId);
    }

    public void setEntityId(String entityId) {
        state().put("entityId", entityId);
    }

    private java.util.Map<String, Object> state() {
        return ((kd.bos.mvc.form.FormView) getView()).getControlState(getKey());
    }
}
