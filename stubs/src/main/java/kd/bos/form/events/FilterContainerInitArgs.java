// Stand-in for the host platform: raised on list plugins when the filter panel is built; the common filter columns are those the list's metadata names ("filterColumns").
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
            JSONArray names = ((FormView) getSource()).getMeta().raw.getJSONArray("filterColumns");
            for (int i = 0; names != null && i < names.size(); i++) {
                commonFilterColumns.add(new FilterColumn(names.getString(i)));
            }
        }
        return commonFilterColumns;
    }
}
