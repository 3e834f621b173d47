// Stand-in for the host platform: a property of a DynamicObjectType, typed by its metadata field type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Cloneable {

    private String name;
    /** the metadata field type: text, int, long, decimal, boolean, date, basedata:X, org:X, entry */
    private final String kind;
    private int ordinal;
    private Object defaultValue;
    private String alias;

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind == null ? "text" : kind;
    }

    /** A copy of this property, for a copied entity type. */
    public DynamicProperty copy() {
        try {
            return (DynamicProperty) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The column of the field. */
    /** Whether the property is kept out of the store: every stand-in property is stored. */
    public boolean isDbIgnore() {
        return false;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(name);
    }

    @Override
    public boolean getReadOnly() {
        return false;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((kd.bos.dataentity.entity.DynamicObject) dataEntity).get(name);
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        return getValue(dataEntity);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((kd.bos.dataentity.entity.DynamicObject) dataEntity).set(name, value);
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public Object getDefault() {
        return defaultValue;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDefault(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public Class<?> getPropertyType() {
        switch (kind) {
            case "int":
                return Integer.class;
            case "long":
                return Long.class;
            case "decimal":
                return BigDecimal.class;
            case "boolean":
                return Boolean.class;
            case "date":
                return Date.class;
            default:
                return String.class;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
