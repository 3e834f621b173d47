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
        return select(entity, select, filters, null);
    }

    public static List<Map<String, Object>> select(String entity, String select, QFilter[] filters, String orderBy) {
        List<String[]> names = parse(select);
        List<Map<String, Object>> rows = new ArrayList<>();
        List<DynamicObject> found = Filters.filter(Store.loadAll(entity), filters);
        sort(found, orderBy);
        List<String> entryPath = entryPath(Meta.get(entity), names);
        for (DynamicObject o : found) {
            // as the platform's join: one row per row of the deepest entry selected, each filtered on its own
            eachEntryRow(o, o, entryPath, 0, () -> {
                if (!entryPath.isEmpty() && Filters.filter(java.util.Collections.singletonList(o), filters).isEmpty()) {
                    return;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                for (String[] n : names) {
                    Object v = Filters.resolve(o, n[0]).get(0);
                    row.put(n[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                rows.add(row);
            });
        }
        return rows;
    }

    /** The deepest chain of entries that a selected name goes through, e.g. [entryentity, subentry]. */
    private static List<String> entryPath(Meta m, List<String[]> names) {
        List<String> deepest = new ArrayList<>();
        for (String[] n : names) {
            List<String> path = new ArrayList<>();
            Meta level = m;
            for (String part : n[0].split("\\.")) {
                level = level == null ? null : level.entries.get(part);
                if (level == null) {
                    break;
                }
                path.add(part);
            }
            if (path.size() > deepest.size()) {
                deepest = path;
            }
        }
        return deepest;
    }

    /** Runs the action once per row of the entry chain, with each entry on the chain holding only that row. */
    private static void eachEntryRow(DynamicObject main, DynamicObject level, List<String> path, int i, Runnable action) {
        if (i == path.size()) {
            action.run();
            return;
        }
        DynamicObjectCollection rows = level.getDynamicObjectCollection(path.get(i));
        List<DynamicObject> all = new ArrayList<>(rows);
        if (all.isEmpty()) {
            action.run();
            return;
        }
        for (DynamicObject r : all) {
            rows.clear();
            rows.add(r);
            eachEntryRow(main, r, path, i + 1, action);
        }
        rows.clear();
        rows.addAll(all);
    }

    /** Sorts rows by an order-by list such as "number desc, id". */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        java.util.Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
            java.util.Comparator<DynamicObject> c = (a, b) -> Filters.order(Filters.resolve(a, p[0]).get(0), Filters.resolve(b, p[0]).get(0));
            c = desc ? c.reversed() : c;
            order = order == null ? c : order.thenComparing(c);
        }
        rows.sort(order);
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
