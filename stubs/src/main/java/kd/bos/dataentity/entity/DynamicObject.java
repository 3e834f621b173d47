// Stand-in for the host platform: a property bag typed by its entity's metadata. A reference field
// holds the referenced DynamicObject (loaded from the store when only its id was set), and
// "<field>_id" reads or sets its id; an entry holds a DynamicObjectCollection.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName().toLowerCase(), standin.Values.initial((DynamicProperty) p));
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        if (pk != null) {
            set("id", pk);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataStorage getDataStorage() {
        return new DataStorage(values);
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        return type.getProperty("id") == null ? null : get("id");
    }

    private DynamicProperty property(String name) {
        DynamicProperty p = (DynamicProperty) type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("实体类型" + type.getName() + "中不存在名为" + name + "的属性");
        }
        return p;
    }

    private BasedataProp refOf(String name) {
        if (name.toLowerCase().endsWith("_id") && type.getProperty(name) == null) {
            IDataEntityProperty p = type.getProperty(name.substring(0, name.length() - 3));
            if (p instanceof BasedataProp) {
                return (BasedataProp) p;
            }
        }
        return null;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name) == null) {
            // a path through a reference field, e.g. "org.id"
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        BasedataProp ref = refOf(name);
        if (ref != null) {
            Object v = values.get(ref.getName().toLowerCase());
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : (v == null ? 0L : v);
        }
        DynamicProperty p = property(name);
        String key = p.getName().toLowerCase();
        Object v = values.get(key);
        if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
            v = standin.Store.loadRef(((BasedataProp) p).getBaseEntityId(), v);
            values.put(key, v);
        } else if (p instanceof DynamicCollectionProperty && v == null) {
            v = new DynamicObjectCollection(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), this);
            values.put(key, v);
        }
        return v;
    }

    public Object get(IDataEntityProperty p) {
        return get(p.getName());
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public void set(String name, Object value) {
        BasedataProp ref = refOf(name);
        if (ref != null) {
            values.put(ref.getName().toLowerCase(), standin.Values.emptyId(value) ? null : standin.Values.refId(ref, value));
            state.setDirty(ref);
            return;
        }
        DynamicProperty p = property(name);
        values.put(p.getName().toLowerCase(), standin.Values.convert(p, value));
        state.setDirty(p);
    }

    public void set(IDataEntityProperty p, Object value) {
        set(p.getName(), value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || "".equals(v) ? 0L : standin.Values.toLong(v);
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? 0 : (v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim()));
    }

    public boolean getBoolean(String name) {
        return standin.Values.toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : (v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** A text field's value as a text in the user's language. */
    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null ? null : (v instanceof LocaleString ? (LocaleString) v : new OrmLocaleValue(v.toString()));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.getName()).append('{');
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = values.get(p.getName().toLowerCase());
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ", ").append(p.getName()).append('=').append(v);
        }
        return sb.append('}').toString();
    }
}
