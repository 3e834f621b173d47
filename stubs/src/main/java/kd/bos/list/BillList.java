// Stand-in for the host platform: the grid of a list; its rows are the entity's rows that pass the list plugins' filters.
// On a form (not a list view) the grid keeps its own entity (set, else "billFormId" in its metadata), filters and
// ticked rows in the view's control state.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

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
    private final List<Consumer<BeforeCreateListColumnsArgs>> columnsListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();

    public void addCreateListColumnsListener(Consumer<BeforeCreateListColumnsArgs> listener) {
        columnsListeners.add(listener);
    }

    public void addCreateListDataProviderListener(kd.bos.list.events.CreateListDataProviderListener listener) {
        dataProviderListeners.add(listener);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    /** The stand-in shows all rows on one page, so no page is ever turned. */
    public void addPagerClickListener(PagerClickListener listener) {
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

    public String getBillFormId() {
        if (getView() instanceof IListView) {
            return ((IListView) getView()).getBillFormId();
        }
        com.alibaba.fastjson.JSONObject spec = ((FormView) getView()).getControlSpec(getKey());
        return (String) state().getOrDefault("billFormId", spec == null ? null : spec.getString("billFormId"));
    }

    /** The row the user clicked last: the first ticked row, else a row without a key. */
    public kd.bos.entity.datamodel.ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? new kd.bos.entity.datamodel.ListSelectedRow(null) : rows.get(0);
    }

    public ListFilterParameter getFilterParameter() {
        return (ListFilterParameter) state().computeIfAbsent("filterParameter", k -> new ListFilterParameter());
    }

    public kd.bos.entity.filter.FilterParameter getQueryFilterParameter() {
        return (kd.bos.entity.filter.FilterParameter) state().computeIfAbsent("queryFilterParameter", k -> new kd.bos.entity.filter.FilterParameter());
    }

    public void refreshData() {
        refresh();
    }

    /** The rows the grid shows: the entity's rows through its filters and the plugins' filters, read by the plugins' data provider where one is given. */
    public List<DynamicObject> rows() {
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(this);
        columnsListeners.forEach(l -> l.accept(columnsArgs));
        List<QFilter> filters = new ArrayList<>(getFilterParameter().getQFilters());
        SetFilterEvent e = new SetFilterEvent(this, filters);
        setFilterListeners.forEach(l -> l.setFilter(e));
        filters = new ArrayList<>(e.getQFilters());
        // The event's main-org filter is never applied here, whereas the platform's list narrows
        // its rows by it.
        filters.addAll(e.getCustomQFilters());
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        dataProviderListeners.forEach(l -> l.createListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() instanceof ListDataProvider ? (ListDataProvider) args.getListDataProvider() : new ListDataProvider();
        QueryBuilder query = new QueryBuilder(getBillFormId());
        query.setFilters(filters.toArray(new QFilter[0]));
        provider.setQueryBuilder(query);
        return new ArrayList<>(provider.getData(0, Integer.MAX_VALUE));
    }

    /** Ticks rows by primary key, as the user does, then raises the row click. */
    public void select(Object... pks) {
        ListSelectedRowCollection selected = getSelectedRows();
        selected.clear();
        ListSelectedRow last = null;
        for (Object pk : pks) {
            last = new ListSelectedRow(pk);
            DynamicObject o = standin.Store.loadById(getBillFormId(), pk);
            if (o != null && o.containsProperty("name")) {
                last.setName(o.getString("name"));
            }
            if (o != null && o.containsProperty("number")) {
                last.setNumber(o.getString("number"));
            }
            selected.add(last);
        }
        ListRowClickEvent e = new ListRowClickEvent(this, last);
        rowClickListeners.forEach(l -> l.listRowClick(e));
    }

    /** Ticks every row the grid shows. */
    public void selectAllRows() {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : rows()) {
            pks.add(row.getPkValue());
        }
        select(pks.toArray());
    }

    public void setBillFormId(String billFormId) {
        state().put("billFormId", billFormId);
    }

    public void setEntityId(String entityId) {
        state().put("entityId", entityId);
    }

    /** The grid's own filter, in place of the one set before. */
    public void setFilter(QFilter filter) {
        getFilterParameter().setFilter(filter);
    }

    private java.util.Map<String, Object> state() {
        return ((kd.bos.mvc.form.FormView) getView()).getControlState(getKey());
    }
}
