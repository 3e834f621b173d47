// Stand-in for the host platform: answers the org trees of the org views from the bos_org_structure rows in the store.
package kd.bos.servicehelper.org;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Orgs;

public class OrgUnitServiceHelper {

    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        return Orgs.subordinates(viewId, orgIds, includeSelf);
    }

    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        return Orgs.subordinates(Orgs.viewId(viewNumber), orgIds, includeSelf);
    }

    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        return Orgs.superiors(Orgs.viewId(viewNumber), orgId);
    }

    public static Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds) {
        Map<Long, List<Long>> map = new LinkedHashMap<>();
        for (Long id : orgIds) {
            map.put(id, getAllSuperiorOrgs(viewNumber, id));
        }
        return map;
    }

    public static List<Long> getAllOrgByViewId(long viewId, boolean onlyEnable) {
        return Orgs.all(viewId);
    }

    /** The root org: the first org that has no parent in any view. */
    public static long getRootOrgId() {
        return standin.Host.rootOrgId();
    }
}
