// Stand-in for the host platform: a column of a list's filter panel: its field, whether it is bound to the entity, its default value.
package kd.bos.filter;

public class FilterColumn {

    private String fieldName;
    private boolean entityField = true;
    private String defaultValue;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The default values: the one default value, if set. */
    public java.util.List<Object> getDefaultValues() {
        java.util.List<Object> values = new java.util.ArrayList<>();
        if (defaultValue != null) {
            values.add(defaultValue);
        }
        return values;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setEntityField(boolean entityField) {
        this.entityField = entityField;
    }
}
