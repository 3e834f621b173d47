// Stand-in for the host platform: the org properties that mark an org's functions.
package kd.bos.servicehelper.org;

public class OrgServiceHelper {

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
