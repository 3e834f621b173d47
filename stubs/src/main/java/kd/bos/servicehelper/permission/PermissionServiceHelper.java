// Stand-in for the host platform: the signed-in user's function permissions, answered by standin.Permissions
// (every one is held unless a run withdraws it).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import standin.Permissions;

public class PermissionServiceHelper {

    /** Every app, since no range narrows an administrator here. */
    public static kd.bos.permission.api.AdminAppResult getAdminApps(long userId) {
        return new kd.bos.permission.api.AdminAppResult(false, new ArrayList<>());
    }

    /** Whether the user holds the permission item on the entity. */
    public static boolean hasSpecificPerm(long userId, String appId, String entity, String permItem) {
        return Permissions.holds(entity, permItem);
    }

    /** Whether the signed-in user is an administrator. */
    public static boolean isAdminUser(long userId) {
        return Permissions.isAdmin();
    }

    /** 1 where the user holds the permission item on the entity at the org, 0 where not. */
    public static int checkPermission(long userId, long orgId, String appId, String entity, String permItem) {
        return Permissions.holds(entity, permItem) ? 1 : 0;
    }

    /** As above, the org given with its dimension type. */
    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entity, String permItem) {
        return checkPermission(userId, orgId, appId, entity, permItem);
    }

    /** Whether the user holds the permission item on the entity. */
    public static boolean checkPermission(long userId, String appId, String entity, String permItem) {
        return Permissions.holds(entity, permItem);
    }

    /** 1 where the user holds the permission item on the entity at the org, 0 where not. */
    public static int checkFunctionPermission(long userId, long orgId, String entity, String permItem) {
        return checkPermission(userId, orgId, null, entity, permItem);
    }

    /** Every org where the permission item is held; no org where it is withdrawn. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItem) {
        boolean holds = Permissions.holds(entity, permItem);
        return new HasPermOrgResult(holds, new ArrayList<>());
    }

    /** As above, with the dimension type and whether to include disabled orgs. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String dimType, boolean includeDisabled, String appId, String entity, String permItem) {
        return getAllPermOrgs(userId, appId, entity, permItem);
    }

    /** Every stored org where the permission item on the entity is held; none where it is withdrawn. */
    public static List<Long> getAllPermissionOrgs(long userId, String entity, String permItem) {
        List<Long> orgs = new ArrayList<>();
        if (Permissions.holds(entity, permItem)) {
            for (kd.bos.dataentity.entity.DynamicObject org : standin.Store.loadAll("bos_org")) {
                orgs.add((Long) org.getPkValue());
            }
        }
        return orgs;
    }

    /** The user's data permission on the entity: none narrows the rows here. */
    public static QFilter getDataPermission(long userId, String appId, String entity, List<Long> orgIds) {
        return null;
    }
}
