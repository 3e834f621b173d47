// Stand-in for the host platform: the org trees of each org view, read from the bos_org_structure rows in the store.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class Orgs {

    private Orgs() {
    }

    /** The structure rows of a view, by the view's id. */
    public static List<DynamicObject> structure(long viewId) {
        return Filters.filter(Store.loadAll("bos_org_structure"), new QFilter("view", "=", viewId));
    }

    public static long viewId(String viewNumber) {
        for (DynamicObject v : Store.loadAll("bos_org_viewschema")) {
            if (viewNumber.equals(v.getString("number"))) {
                return (Long) v.getPkValue();
            }
        }
        return Long.parseLong(viewNumber);
    }

    public static long parentOf(long viewId, long orgId) {
        for (DynamicObject s : structure(viewId)) {
            if (s.getLong("org_id") == orgId) {
                return s.getLong("parent_id");
            }
        }
        return 0L;
    }

    public static List<Long> children(long viewId, long orgId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject s : structure(viewId)) {
            if (s.getLong("parent_id") == orgId) {
                ids.add(s.getLong("org_id"));
            }
        }
        return ids;
    }

    /** The orgs under the given ones in a view, depth first, with the given ones where asked. */
    public static List<Long> subordinates(long viewId, List<Long> orgIds, boolean includeSelf) {
        Set<Long> out = new LinkedHashSet<>();
        for (Long id : orgIds) {
            if (includeSelf) {
                out.add(id);
            }
            addChildren(viewId, id, out);
        }
        return new ArrayList<>(out);
    }

    private static void addChildren(long viewId, long orgId, Set<Long> out) {
        for (Long child : children(viewId, orgId)) {
            if (out.add(child)) {
                addChildren(viewId, child, out);
            }
        }
    }

    /** The orgs above one in a view, nearest first. */
    public static List<Long> superiors(long viewId, long orgId) {
        List<Long> out = new ArrayList<>();
        for (long p = parentOf(viewId, orgId); p != 0L && !out.contains(p); p = parentOf(viewId, p)) {
            out.add(p);
        }
        return out;
    }

    public static List<Long> all(long viewId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject s : structure(viewId)) {
            ids.add(s.getLong("org_id"));
        }
        return ids;
    }
}
