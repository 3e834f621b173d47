// Stand-in for the host platform: a click on a hyperlink cell: its field and its row's data.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.Map;

public class HyperLinkClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private int rowIndex = -1;
    private final transient Map<String, Object> rowData;

    public HyperLinkClickEvent(Object source, String fieldName, Map<String, Object> rowData) {
        super(source);
        this.fieldName = fieldName;
        this.rowData = rowData;
    }

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        this(source, fieldName, (Map<String, Object>) null);
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Map<String, Object> getRowData() {
        return rowData;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
