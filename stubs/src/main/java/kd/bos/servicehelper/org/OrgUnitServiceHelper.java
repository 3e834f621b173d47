// Stand-in for the host platform: answers the org trees of the org views from the bos_org_structure rows in the store.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;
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

    /** The orgs of an org view, by its number. */
    public static List<Long> getAllOrg(String viewNumber) {
        return Orgs.all(Orgs.viewId(viewNumber));
    }

    /** Whether an org has a place in the org view of the given number. */
    public static boolean checkOrgFunction(Long orgId, String viewNumber) {
        return Orgs.all(Orgs.viewId(viewNumber)).contains(orgId);
    }

    /**
     * onlyEnable is ignored in this stub, so disabled orgs are listed too; the platform returns
     * only enabled orgs when it is true.
     */
    public static List<Long> getAllOrgByViewId(long viewId, boolean onlyEnable) {
        return Orgs.all(viewId);
    }

    /** The org manage mode: 0, many orgs, as the licence stand-in grants no single-org mode. */
    public static int getOrgmanageMode() {
        return 0;
    }

    /** The property orgs are sorted by in org lists: their number. */
    public static String getOrgSortSchema() {
        return "number";
    }

    /** How a tree node's label is made of an org's number and name: "name" gives the name alone. */
    public static String getOrgTreeNodeFormat() {
        return "name";
    }

    public static String formatOrgTreeNodeName(String number, String name, String format) {
        return format.replace("number", number == null ? "" : number).replace("name", name == null ? "" : name);
    }

    /** The param's node (where it names one), else the root of its org view, alone: its children come from getTreeChildren. */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        long viewId = viewOf(param);
        if (param.getId() != 0L) {
            return Orgs.all(viewId).contains(param.getId())
                    ? bare(String.valueOf(Orgs.parentOf(viewId, param.getId())), param.getId()) : null;
        }
        for (DynamicObject s : Orgs.structure(viewId)) {
            if (s.getLong("parent_id") == 0L) {
                return bare("", s.getLong("org_id"));
            }
        }
        return null;
    }

    /** The children of the param's node (of the view's root where it names none), each with the orgs under it. */
    public static List<TreeNode> getTreeChildren(OrgTreeParam param) {
        long viewId = viewOf(param);
        long id = param.getId();
        if (id == 0L) {
            TreeNode root = getTreeRootNodeById(param);
            if (root == null) {
                return new ArrayList<>();
            }
            id = Long.parseLong(root.getId());
        }
        TreeNode n = node(viewId, "", id);
        return n.getChildren() == null ? new ArrayList<>() : n.getChildren();
    }

    private static long viewOf(OrgTreeParam param) {
        if (param.getOrgViewNumber() == null && param.getOrgViewType() == null) {
            return param.getOrgViewId();
        }
        return Orgs.viewId(param.getOrgViewNumber() != null ? param.getOrgViewNumber() : param.getOrgViewType());
    }

    private static TreeNode bare(String parentId, long orgId) {
        DynamicObject org = standin.Store.loadById("bos_org", orgId);
        return new TreeNode(parentId, String.valueOf(orgId),
                formatOrgTreeNodeName(org.getString("number"), org.getString("name"), getOrgTreeNodeFormat()));
    }

    private static TreeNode node(long viewId, String parentId, long orgId) {
        TreeNode n = bare(parentId, orgId);
        for (Long child : Orgs.children(viewId, orgId)) {
            n.addChild(node(viewId, n.getId(), child));
        }
        return n;
    }

    /** The root org: the first org that has no parent in any view. */
    /** Whether the multi-version org edition is licensed: the licence stand-in grants nothing. */
    public static boolean isGalaxyUltimate() {
        return false;
    }

    public static long getRootOrgId() {
        return standin.Host.rootOrgId();
    }
    /** The root node of an org view ({"id": orgId}) where the param's id is 0, else the node of that org; empty when the view has none. */
    public static Map<String, Object> getTreeRootNodeMapById(kd.bos.org.model.OrgTreeParam param) {
        Map<String, Object> node = new LinkedHashMap<>();
        for (Long org : Orgs.all(param.getOrgViewId())) {
            boolean match = param.getId() == 0 ? Orgs.parentOf(param.getOrgViewId(), org) == 0L : org == param.getId();
            if (match && node.isEmpty()) {
                node.put("id", org);
            }
        }
        return node;
    }
}
