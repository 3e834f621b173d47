// Stand-in for the host platform: raised on mobile list plugins when the user searches through the mobile filter panel.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.filter.SearchClickEvent;

public class MobFilterSortSearchClickArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient Map<String, List<Map<String, List<Object>>>> filterValues;

    public MobFilterSortSearchClickArgs(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    public SearchClickEvent getSearchClickEvent() {
        return new SearchClickEvent(filterValues);
    }
}
