// Stand-in for the host platform: the condition a filter scheme builds: its fields and its QFilter.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterObject {

    private final QFilter filter;

    public FilterObject(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getQFilter() {
        return filter;
    }

    /** The fields the condition names, in order. */
    public List<String> getSelectFields() {
        List<String> fields = new ArrayList<>();
        fields.add(filter.getProperty());
        for (QFilter.QFilterNest n : filter.getNests(true)) {
            fields.add(n.getFilter().getProperty());
        }
        return fields;
    }
}
