// Stand-in for the host platform: Enter in a search box, with the text typed.
package kd.bos.form.control.events;

import java.util.EventObject;

public class SearchEnterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String text;

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    private java.util.List<String> fieldNames;

    /** The fields the search box searches, as its metadata names them ("fields"); null where it names none. */
    public java.util.List<String> getFieldNames() {
        return fieldNames;
    }

    public void setFieldNames(java.util.List<String> fieldNames) {
        this.fieldNames = fieldNames;
    }

    /** The search as the box sends it: its fields with the text typed; null where it names no fields. */
    public java.util.List<java.util.Map<String, Object>> getSearchFields() {
        if (fieldNames == null) {
            return null;
        }
        java.util.Map<String, Object> m = new java.util.HashMap<>();
        m.put("fieldName", new java.util.ArrayList<>(fieldNames));
        m.put("value", new java.util.ArrayList<>(java.util.Collections.singletonList(text)));
        return new java.util.ArrayList<>(java.util.Collections.singletonList(m));
    }
}
