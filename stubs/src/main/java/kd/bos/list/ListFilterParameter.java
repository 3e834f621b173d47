// Stand-in for the host platform: the filters a list is opened with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private final List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> filters) {
        qFilters.clear();
        qFilters.addAll(filters);
    }

    /** The list's own filter: it takes the place of the one set before among the filters. */
    public void setFilter(QFilter filter) {
        if (this.filter != null) {
            qFilters.remove(this.filter);
        }
        this.filter = filter;
        qFilters.add(filter);
    }
}
