// Stand-in for the host platform: builds the DynamicObjectType of each form or entity from its metadata.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;

public final class Types {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    private Types() {
    }

    /** The type of a form or entity; null when it has no metadata. */
    public static MainEntityType of(String id) {
        MainEntityType t = CACHE.get(id);
        if (t == null) {
            Meta m = Meta.get(id);
            if (m == null) {
                return null;
            }
            t = basedata(m) ? new kd.bos.entity.BasedataEntityType(id) : new kd.bos.entity.BillEntityType(id);
            fill(t, m);
            CACHE.put(id, t);
        }
        return t;
    }

    private static boolean basedata(Meta m) {
        for (Meta x = m; x != null; x = x.parent == null ? null : Meta.get(x.parent)) {
            if (x.raw.getBooleanValue("basedata")) {
                return true;
            }
        }
        return false;
    }

    private static void fill(DynamicObjectType t, Meta m) {
        if (!m.fields.containsKey("id")) {
            t.registerProperty(new DynamicSimpleProperty("id", m.textPk() ? "text" : "long"));
        }
        if (m.owner != null) {
            t.registerProperty(new DynamicSimpleProperty("seq", "int"));
        }
        for (Map.Entry<String, JSONObject> f : m.fields.entrySet()) {
            t.registerProperty(property(f.getKey(), f.getValue()));
        }
        for (Meta e : m.entries.values()) {
            DynamicObjectType item = new kd.bos.entity.EntryType(e.id);
            fill(item, e);
            t.registerProperty(new EntryProp(e.id, item));
        }
    }

    static DynamicProperty property(String name, JSONObject spec) {
        String kind = spec.getString("type");
        DynamicProperty p;
        if (kind != null && kind.startsWith("mulbasedata:")) {
            return new MulBasedataProp(name, kind);
        }
        if (kind != null && (kind.startsWith("org:") || kind.equals("basedata:bos_org"))) {
            p = new OrgProp(name, kind);
        } else if (Meta.isRef(kind)) {
            p = new BasedataProp(name, kind);
        } else if (spec.getJSONObject("items") != null) {
            p = new kd.bos.entity.property.ComboProp(name, kind, spec.getJSONObject("items"));
        } else {
            p = new DynamicSimpleProperty(name, kind);
        }
        p.setDefault(spec.get("default"));
        p.setAlias(spec.getString("column") != null ? spec.getString("column") : "f" + name + (Meta.isRef(kind) ? "id" : ""));
        return p;
    }

    /** The metadata of an entity type or of one of its entries. */
    public static Meta meta(DynamicObjectType t) {
        Meta m = Meta.get(t.getName());
        if (m != null) {
            return m;
        }
        for (String id : CACHE.keySet()) {
            Meta main = Meta.get(id);
            Meta e = find(main, t.getName());
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    private static Meta find(Meta m, String entry) {
        for (Meta e : m.entries.values()) {
            if (e.id.equals(entry)) {
                return e;
            }
            Meta deeper = find(e, entry);
            if (deeper != null) {
                return deeper;
            }
        }
        return null;
    }

    static void clear() {
        CACHE.clear();
    }
}
