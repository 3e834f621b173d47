// Stand-in for the host platform: raised before a list builds its columns.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {

    private final List<IListColumn> listColumns = new ArrayList<>();

    public BeforeCreateListColumnsArgs(Object source) {
        super(source);
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    /** The column of a field, added to the columns where it isn't yet. */
    public IListColumn getListColumn(String key) {
        return columnsByKey.computeIfAbsent(key, k -> {
            IListColumn column = hyperlink -> { };
            listColumns.add(column);
            return column;
        });
    }

    private final java.util.Map<String, IListColumn> columnsByKey = new java.util.HashMap<>();
}
