// Stand-in for the host platform: the columns of a mobile list's filter panel as it is built.
package kd.bos.filter;

import java.util.List;

public class MobFilterSortInitEvent {

    private final List<FilterColumn> filterColumns;

    public MobFilterSortInitEvent(List<FilterColumn> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public void addFilterColumn(FilterColumn column) {
        filterColumns.add(column);
    }

    /** A column by field name, null when there is none. */
    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn c : filterColumns) {
            if (fieldName.equals(c.getFieldName())) {
                return c;
            }
        }
        return null;
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }
}
