// Stand-in for the host platform: selects named values, dotted paths included, from loaded rows into flat rows.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;

public final class Query {

    private Query() {
    }

    /** The selected names of a select list: "a, b.c, d as e" gives a, b.c and e. */
    public static List<String[]> parse(String select) {
        List<String[]> out = new ArrayList<>();
        for (String part : select.split(",")) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            String[] pieces = p.split("(?i)\\s+as\\s+|\\s+");
            out.add(new String[] {pieces[0], pieces.length > 1 ? pieces[pieces.length - 1] : pieces[0]});
        }
        return out;
    }

    /** The entity's rows that pass the filters, as flat rows of the selected names. */
    public static List<Map<String, Object>> select(String entity, String select, QFilter[] filters) {
        List<String[]> names = parse(select);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject o : Filters.filter(Store.loadAll(entity), filters)) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String[] n : names) {
                Object v = Filters.resolve(o, n[0]).get(0);
                row.put(n[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            rows.add(row);
        }
        return rows;
    }

    public static List<String> names(String select) {
        List<String> out = new ArrayList<>();
        for (String[] n : parse(select)) {
            out.add(n[1]);
        }
        return out;
    }

    /** Flat rows as DynamicObjects whose properties are the rows' names. */
    public static DynamicObjectCollection toCollection(String name, List<String> names, List<Map<String, Object>> rows) {
        DynamicObjectType type = new DynamicObjectType(name);
        for (String n : names) {
            type.registerProperty(new DynamicSimpleProperty(n, "any"));
        }
        DynamicObjectCollection col = new DynamicObjectCollection(type, null);
        for (Map<String, Object> row : rows) {
            DynamicObject o = new DynamicObject(type);
            for (String n : names) {
                o.set(n, row.get(n));
            }
            col.add(o);
        }
        return col;
    }
}
