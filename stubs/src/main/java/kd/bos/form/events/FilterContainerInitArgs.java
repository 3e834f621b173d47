// Stand-in for the host platform: raised on list plugins when the filter panel is built; the common filter columns are those the list's metadata (or the metadata it inherits) names ("filterColumns").
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.filter.FilterColumn;
import kd.bos.mvc.form.FormView;

public class FilterContainerInitArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private transient List<FilterColumn> commonFilterColumns;

    public FilterContainerInitArgs(Object source) {
        super(source);
    }

    public List<FilterColumn> getCommonFilterColumns() {
        if (commonFilterColumns == null) {
            commonFilterColumns = new ArrayList<>();
            JSONArray names = null;
            for (standin.Meta m = ((FormView) getSource()).getMeta(); names == null && m != null; m = m.parent == null ? null : standin.Meta.get(m.parent)) {
                names = m.raw.getJSONArray("filterColumns");
            }
            for (int i = 0; names != null && i < names.size(); i++) {
                commonFilterColumns.add(new kd.bos.filter.CommonFilterColumn(names.getString(i)));
            }
        }
        return commonFilterColumns;
    }

    /** A column of the common filters by field name, null when there is none. */
    public kd.bos.filter.FilterColumn getFilterColumn(String fieldName) {
        for (kd.bos.filter.FilterColumn c : getCommonFilterColumns()) {
            if (c.getFieldName().equals(fieldName)) {
                return c;
            }
        }
        return null;
    }

    /** The columns of the filter panel as it is built; its common columns are the ones above. */
    public kd.bos.filter.FilterContainerInitEvent getFilterContainerInitEvent() {
        return new kd.bos.filter.FilterContainerInitEvent(getCommonFilterColumns());
    }
}
