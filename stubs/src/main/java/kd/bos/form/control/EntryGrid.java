// Stand-in for the host platform: the grid of an entry; its selected rows and column properties
// live in the view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.form.FormView;

public class EntryGrid extends Control {

    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    /** The grid's rows are bound at once; nothing is kept to hear it. */
    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) {
    }

    /** The grid's rows: the rows of the entry of the same key. */
    public EntryData getEntryData() {
        return new EntryData();
    }

    public EntryState getEntryState() {
        return new EntryState();
    }

    /** Sets a property of a column: kept by column in the view, as "columns". */
    @SuppressWarnings("unchecked")
    public void setColumnProperty(String column, String property, Object value) {
        Map<String, Object> columns = (Map<String, Object>) state().computeIfAbsent("columns", k -> new LinkedHashMap<String, Object>());
        ((Map<String, Object>) columns.computeIfAbsent(column, k -> new LinkedHashMap<String, Object>())).put(property, value);
    }

    /** The rows the user ticked. */
    public int[] getSelectRows() {
        return getEntryState().getSelectedRows();
    }

    private Map<String, Object> state() {
        return ((FormView) getView()).getControlState(getKey());
    }

    /** The grid's state: its selected rows, as the user ticked them. */
    public class EntryState {

        public int[] getSelectedRows() {
            int[] rows = (int[]) state().get("selectedRows");
            return rows == null ? new int[0] : rows;
        }
    }

    /** The grid's data: the rows of the entry it shows. */
    public class EntryData {

        /** The index after the last row shown: the grid shows all its rows. */
        public int getEndIndex() {
            return getView().getModel().getEntryEntity(getKey()).size();
        }

        public kd.bos.dataentity.entity.DynamicObject[] getDataEntitys() {
            return getView().getModel().getEntryEntity(getKey()).toArray(new kd.bos.dataentity.entity.DynamicObject[0]);
        }
    }
}
