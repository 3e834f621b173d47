// Stand-in for the host platform: the model of a filter panel: the condition searched.
package kd.bos.entity.filter;

public class FilterModel {

    private final FilterObject filterObject;

    public FilterModel(FilterObject filterObject) {
        this.filterObject = filterObject;
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }
}
