/*
 * Builds the assignable organization tree for a control view and reports assignment failures on a
 * form. getAllOrg loads the view's org tree, reads the view's control-unit org ids from
 * t_org_structure and keeps only control-unit nodes, pruning each node's children in place.
 * getChildNode carries that pruning down the tree and appends the kept descendants to the same
 * result list. noticeAfterAssignError turns a per-record, per-org error map into either a short
 * tip or a detailed message. getTreeNode and getChildrenNodeList search and flatten node lists
 * such as the one getAllOrg returns.
 */
package kd.bos.form.plugin.bdctrl.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BaseDataAssignServiceHelper {

    /**
     * Key of the custom form parameter holding the base data entity number read by
     * noticeAfterAssignError.
     */
    private static final String ENTITY_NUMBER = "entityNumber";

    /**
     * Resource project passed to ResManager.loadKDString for the localized message texts.
     */
    private static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";

    /**
     * 获取当前控制视图下所有的组织节点
     * @param ctrlView
     * @return
     */
    public static List<TreeNode> getAllOrg(DynamicObject ctrlView) {
        // 1.初始化组织树相关参数
        OrgTreeParam param = new OrgTreeParam();
        // The view's number and id select which org view the tree is built from.
        param.setOrgViewNumber(String.valueOf(ctrlView.get("number")));
        param.setOrgViewId(ctrlView.getLong("id"));
        // 拼装组织树时，需要填充隐藏的父节点
        param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);

        // 2.获取组织树根节点，并且递归出当前子节点
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        if (null == rootNode) {
            return Collections.emptyList();
        }
        // Children are requested below the root's own id, so the root is not in
        // allChildOrgNodeList and is handled on its own below.
        param.setId(Long.parseLong(rootNode.getId()));
        List<TreeNode> allChildOrgNodeList = OrgUnitServiceHelper.getTreeChildren(param);

        // 3.查询控制单元sql语句
        SqlBuilder builder = new SqlBuilder();
        // Control units are the orgs flagged fisctrlunit '1' in this view; only these ids survive
        // the filtering below.
        builder.append("select forgid from t_org_structure where fisctrlunit = \'1\' and fviewid = ?;",
            new Object[] { ctrlView.getPkValue() });
        Set<String> allCtrlUintOrgIds = DB.query(DBRoute.basedata, builder, rs -> {
            Set<String> result = new HashSet<>(16);
            while (rs.next()) {
                result.add(rs.getString("forgid"));
            }
            return result;
        });

        // 4.获取所有组织单元，并且标识该节点是否可以分配
        List<TreeNode> nodeList = new ArrayList<>(allChildOrgNodeList.size());
        List<TreeNode> rootNodeChildList = new ArrayList<>(allChildOrgNodeList.size());
        // The root is returned only when it is a control unit; it then gets rootNodeChildList as
        // its children, which the loop below fills with kept nodes whose parent is the root.
        // Otherwise rootNodeChildList is filled but attached to nothing.
        if (allCtrlUintOrgIds.contains(rootNode.getId())) {
            rootNode.setChildren(rootNodeChildList);
            nodeList.add(rootNode);
        }

        // 如果组织树只有一个节点，直接返回结果
        if (CollectionUtils.isEmpty(allChildOrgNodeList)) {
            // With no children the result is either the lone root or an empty list when the root
            // is not a control unit.
            return nodeList;
        }

        // 根节点的子节点集合
        List<TreeNode> cuOrgChildNodeList = new ArrayList<>(allChildOrgNodeList.size());
        // 筛选出根节点的子节点集合
        for (TreeNode node : allChildOrgNodeList) {
            // 判断是否是控制单元
            if (!allCtrlUintOrgIds.contains(node.getId())) {
                continue;
            }

            // 筛选出可用的子节点
            List<TreeNode> children = node.getChildren();
            // Direct children are replaced by their control-unit subset, or by null when none
            // remain, so a kept node never holds an empty children list.
            if (!CollectionUtils.isEmpty(children)) {
                // 用于存储符合条件的子节点集合
                List<TreeNode> tempChildOrgList = new ArrayList<>(children.size());
                for (TreeNode childrenNode : children) {
                    if (allCtrlUintOrgIds.contains(childrenNode.getId())) {
                        tempChildOrgList.add(childrenNode);
                    }
                }

                if (tempChildOrgList.size() > 0) {
                    node.setChildren(tempChildOrgList);
                } else {
                    node.setChildren(null);
                }
            }

            if (node.getParentid().equals(rootNode.getId())) {
                rootNodeChildList.add(node);
            }
            nodeList.add(node);
            cuOrgChildNodeList.add(node);
        }
        // Only first-level kept nodes reach here; getChildNode prunes deeper levels and adds their
        // control units to nodeList. Example: control units {1,2,3}, root 1, one child 2 with leaf
        // children [3,4] gives node 2 the children [3] and a result of [1,2,3].
        getChildNode(cuOrgChildNodeList, nodeList, allCtrlUintOrgIds);
        return nodeList;
    }

    /**
     * 递归子节点，筛选出符合条件的子节点
     * @param orgChildrenTreeData   子节点集合
     * @param allOrgs 所有组织节点集合（用于传递递归数据）
     * @param allCtrlUintOrgIds 所有控制单元组织Id
     */
    private static void getChildNode(List<TreeNode> orgChildrenTreeData, List<TreeNode> allOrgs,
                                     Set<String> allCtrlUintOrgIds) {
        for (TreeNode node : orgChildrenTreeData) {
            // 筛选出可用的子节点
            List<TreeNode> childNodes = node.getChildren();
            // Leaves and nodes already pruned to null stop the recursion here.
            if (CollectionUtils.isEmpty(childNodes)) {
                continue;
            }

            // 用于存储符合条件的子节点集合
            List<TreeNode> tempChildOrgs = new ArrayList<>(childNodes.size());
            for (TreeNode childrenNode : childNodes) {
                // 如果当前节点为控制单元，则添加
                if (allCtrlUintOrgIds.contains(childrenNode.getId())) {
                    // Kept children of a node are appended to the shared result list before any of
                    // their own descendants.
                    allOrgs.add(childrenNode);
                    tempChildOrgs.add(childrenNode);
                }
            }
            if (tempChildOrgs.size() > 0) {
                node.setChildren(tempChildOrgs);
            } else {
                node.setChildren(null);
            }
            // Recursion walks childNodes, the list read before the replacement, so children that
            // are not control units are still visited and their control-unit children are still
            // added.
            getChildNode(childNodes, allOrgs, allCtrlUintOrgIds);
        }
    }

    /**
     * 分配异常出现后，需要提醒用户
     * @param checkAssignRes
     * @param numIDMap
     * @param view
     */
    public static void noticeAfterAssignError(Map<Long, Map<Long, String>> checkAssignRes, Map<Long, String> numIDMap,
                                        IFormView view) {
        // sbd gathers one formatted line per failed record-org pair; sbdErrorMsg holds only the
        // raw messages and tells whether any reason text exists at all.
        StringBuilder sbd = new StringBuilder();
        StringBuilder sbdErrorMsg = new StringBuilder();
        String entityNumber = (String) view.getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        Map<Object, DynamicObject> orgsMap = new HashMap<>(16);
        // With no failure details only a generic failure tip is shown.
        if (CollectionUtils.isEmpty(checkAssignRes)) {
            view.showTipNotification(
                ResManager.loadKDString("分配失败", "BaseDataAssignServiceHelper_1", BOS_BD_FORMPLUGIN, new Object[0]));
            return;
        }

        Map<Object, DynamicObject> baseDatasMap = new HashMap<>(checkAssignRes.size());
        // The entity's display name becomes the first placeholder of each message line.
        IDataEntityType dataEntityType = (IDataEntityType)ORM.create().getDataEntityType(entityNumber);
        String extendName = dataEntityType.getDisplayName().toString();
        QFilter baseDataFilter = new QFilter("id", "in", checkAssignRes.keySet());
        QFilter[] baseDataFilters = {baseDataFilter};
        // All failed records are loaded in one call, keyed by id, to read their numbers.
        baseDatasMap.putAll(BusinessDataServiceHelper.loadFromCache(entityNumber,baseDataFilters));
        for (Map.Entry<Long, Map<Long, String>> entry : checkAssignRes.entrySet()) {
            Map<Long, String> tempMap = entry.getValue();
            Long key = entry.getKey();
            QFilter filter = new QFilter("id", "in", tempMap.keySet());
            QFilter[] filters = {filter};
            // Orgs are loaded per record and accumulated in orgsMap across records; a record or
            // org that is not found yields an empty number or name.
            orgsMap.putAll(BusinessDataServiceHelper.loadFromCache("bos_org",filters));
            String baseDataNumber = (null == baseDatasMap.get(key)) ? "" :
                baseDatasMap.get(key).get("number").toString();
            for (Map.Entry<Long, String> tempEntry : tempMap.entrySet()) {
                Long orgKey = tempEntry.getKey();
                String errorMsg = tempEntry.getValue();
                String orgName = (null == orgsMap.get(orgKey)) ? "" : orgsMap.get(orgKey).getString("name");
                // Example: display name, record number 001, org name and reason fill %1$s to %4$s,
                // giving one newline-terminated line per org.
                String msg = String.format(
                    ResManager.loadKDString("%1$s(编码%2$s)分配(%3$s)失败：%4$s\n", "BaseDataAssignServiceHelper_0",
                        BOS_BD_FORMPLUGIN, new Object[0]), extendName, baseDataNumber, orgName, errorMsg);
                sbd.append(msg);
                sbdErrorMsg.append(errorMsg);
            }
        }
        String errorMsg = (sbdErrorMsg.toString());
        // When every reason is empty the detailed text would carry no reasons, so a tip shows the
        // number that numIDMap gives for the first key in checkAssignRes iteration order, plus the
        // count of failed records, e.g. two records give a count of 2.
        if (StringUtils.isEmpty(errorMsg)) {
            long firstData = checkAssignRes.keySet().iterator().next();
            view.showTipNotification(String.format(
                ResManager.loadKDString("%1$s等%2$s条数据分配失败。", "BaseDataAssignServiceHelper_2", BOS_BD_FORMPLUGIN, new Object[0]),
                numIDMap.get(firstData),checkAssignRes.size()));
        }else {
            view.showMessage(
                ResManager.loadKDString("分配失败", "BaseDataAssignServiceHelper_1", BOS_BD_FORMPLUGIN, new Object[0]),
                sbd.toString(), MessageTypes.Default);
        }
    }

    /**
     * Linear search by id over the given list only, not its children; returns null when absent.
     * checkedNodeId must not be null because equals is called on it.
     */
    public static TreeNode getTreeNode(String checkedNodeId, List<TreeNode> nodeList) {
        for (TreeNode node : nodeList) {
            String nodeId = node.getId();
            if (checkedNodeId.equals(nodeId)) {
                return node;
            }
        }
        return null;
    }

    /**
     * 获取节点所有子节点集合（包括子节点的子节点）
     * @param node
     * @param list  用于返回结果
     */
    public static void getChildrenNodeList(TreeNode node, List<TreeNode> list) {
        // Collects every descendant into list, which is appended to and never cleared. A node's
        // direct children are all added before any grandchild: A with children [B, C] and B with
        // child [D] adds B, C, D.
        List<TreeNode> children = node.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        list.addAll(children);
        children.forEach(child -> {
            getChildrenNodeList(child, list);
        });
    }
}
