// Stand-in for the host platform: the org properties that mark an org's functions.
package kd.bos.servicehelper.org;

public class OrgServiceHelper {

    /** The org's control unit: itself or its nearest superior that is a control unit in a view, else 0. */
    public static long getCuByOrgId(long orgId) {
        for (kd.bos.dataentity.entity.DynamicObject s : standin.Filters.filter(standin.Store.loadAll("bos_org_structure"),
                new kd.bos.orm.query.QFilter("org", "=", orgId))) {
            long viewId = s.getLong("view_id");
            for (long org = orgId; org != 0L; org = standin.Orgs.parentOf(viewId, org)) {
                for (kd.bos.dataentity.entity.DynamicObject row : standin.Orgs.structure(viewId)) {
                    if (row.getLong("org_id") == org && row.getBoolean("isctrlunit")) {
                        return org;
                    }
                }
            }
        }
        return 0L;
    }

    /** The orgs under the given ones in a view (by id), with them where asked. */
    public static java.util.List<Long> getAllSubordinateOrgs(Long viewId, java.util.List<Long> orgIds, boolean includeSelf) {
        return standin.Orgs.subordinates(viewId, orgIds, includeSelf);
    }

    /** The org property that marks orgs of the function: the org's field of that name, else none. */
    public static String getOrgBizPro(String orgFunc) {
        standin.Meta m = standin.Meta.get("bos_org");
        return m != null && orgFunc != null && m.fields.containsKey(orgFunc) ? orgFunc : null;
    }
}
