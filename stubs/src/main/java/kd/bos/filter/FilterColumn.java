// Stand-in for the host platform: a column of a list's filter panel: its field, whether it is bound to the entity, its default value.
package kd.bos.filter;

public class FilterColumn {

    private String fieldName;
    private boolean entityField = true;
    private String defaultValue;
    private java.util.List<Object> defaultValues;
    private kd.bos.dataentity.entity.LocaleString caption;
    private boolean mustInput;
    private String type;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The default values: those set, else the one default value, if set. */
    public java.util.List<Object> getDefaultValues() {
        if (defaultValues != null) {
            return defaultValues;
        }
        java.util.List<Object> values = new java.util.ArrayList<>();
        if (defaultValue != null) {
            values.add(defaultValue);
        }
        return values;
    }

    public String getFieldName() {
        return fieldName;
    }

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption;
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        this.caption = caption;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        this.defaultValues = null;
    }

    public void setDefaultValues(java.util.List<Object> defaultValues) {
        this.defaultValues = defaultValues;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setEntityField(boolean entityField) {
        this.entityField = entityField;
    }
}
