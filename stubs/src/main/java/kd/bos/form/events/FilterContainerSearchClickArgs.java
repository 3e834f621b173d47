// Stand-in for the host platform: raised on list plugins when the user searches through the filter panel.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterModel;

public class FilterContainerSearchClickArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private transient Map<String, List<Map<String, List<Object>>>> filterValues;
    private transient FilterModel filterModel;

    public FilterContainerSearchClickArgs(Object source) {
        super(source);
    }

    public FilterContainerSearchClickArgs(Object source, Map<String, List<Map<String, List<Object>>>> filterValues, FilterModel filterModel) {
        super(source);
        this.filterValues = filterValues;
        this.filterModel = filterModel;
    }

    /** The common filter searched with: the "customfilter" conditions, or null where the search had none. */
    public List<Map<String, List<Object>>> getCurrentCommonFilter() {
        return filterValues == null ? null : filterValues.get("customfilter");
    }

    /** The fast filter's conditions: the panel here searches through its common filter and schemes only. */
    public List<kd.bos.orm.query.QFilter> getFastQFilters() {
        return new java.util.ArrayList<>();
    }

    public FilterModel getFilterModel() {
        return filterModel;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    private final java.util.List<Long> selectMainOrgIds = new java.util.ArrayList<>();

    /** The search as the filter panel raised it: the values searched with. */
    public kd.bos.filter.SearchClickEvent getSearchClickEvent() {
        return new kd.bos.filter.SearchClickEvent(filterValues == null ? new java.util.HashMap<>() : filterValues);
    }

    public java.util.List<Long> getSelectMainOrgIds() {
        return selectMainOrgIds;
    }
}
