/*
 * Builds the assistant-data navigation tree: a fixed root, one node per business cloud, and group
 * nodes under clouds or parent groups. Cloud nodes are loaded from the bizcloud entity, with
 * blacklisted and disabled clouds excluded. Group nodes are loaded with an optional filter; for a
 * permission-checked tree that filter is a data rule. filterGroup then hides groups whose control
 * view the org lacks, or whose create org is not the org itself or one of its superiors.
 * buildAssistantTree hangs the clouds on the root and links every other node to its parent through
 * a map of node ids.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @remark 提供辅助资料树的基础内容
 */
public class AssistantTreeUtils {

    private static Log log = LogFactory.getLog(AssistantTreeUtils.class);

    private static final String BOS_FORM_BUSINESS = "bos-bd-formplugin";
    private static final String MYROOT = "myroot";
    private static final String PREFIX_APP = "app_";
    private static final String GROUP_FIELD_FID = "group";
    private static final String PREFIX_CLOUD = "cloud_";
    private static final String ID = "id";

    private static final String ASSISTANT_GROUP_ENTITYID = "bos_assistantdatagroup";
    private static final String ASSISTANT_DETAIL_ENTITYID = "bos_assistantdata_detail";

    private static final String PARENT = "parent";


    /**
     * 获取辅助资料树的根节点
     *
     * @return TreeNode 辅助资料树的根节点
     */
    public static TreeNode getAssistantRootNode() {
        TreeNode root = new TreeNode();
        root.setId(MYROOT);
        // The root label is loaded as a localized string resource.
        root.setText(ResManager.loadKDString("辅助资料", "AssistantTreeListEdit_14", BOS_FORM_BUSINESS));
        // An empty parent id marks this node as the top of the tree.
        root.setParentid("");
        return root;
    }

    /**
     * 构建辅助资料树(无数据权限)
     *
     * @param root  辅助资料树的根节点
     * @param orgId 组织ID
     */
    public static void buildAssistantTree(TreeNode root, long orgId) {
        buildAssistantTree(root, orgId, "");
    }

    /**
     * 构建辅助资料树(包含数据权限)
     *
     * @param root  辅助资料树的根节点
     * @param orgId 组织ID
     * @param appId 应用编号
     */
    public static void buildAssistantTree(TreeNode root, long orgId, String appId) {
        List<TreeNode> cloudNodes = getCloudNodes();
        List<TreeNode> groupNodes;
        // An empty appId skips the data-rule lookup, so the groups are filtered only by org.
        if (StringUtils.isEmpty(appId)) {
            groupNodes = getGroupNodes(orgId);
        } else {
            long currUserId = RequestContext.get().getCurrUserId();
            PermissionService service = ServiceFactory.getService(PermissionService.class);
            List<Long> orgIdList = new ArrayList<>(1);
            orgIdList.add(orgId);
            // The data rule for the current user on the group entity, limited to this one org,
            // becomes the query filter for the groups.
            QFilter dataRuleFilter = service.getDataRuleWithoutDim(currUserId, appId, ASSISTANT_GROUP_ENTITYID,
                    "47150e89000000ac", orgIdList);
            groupNodes = getGroupNodesByQflter(orgId, dataRuleFilter);
        }
        // Cloud nodes carry parent id "0" and are attached directly to the root here.
        root.addChildren(cloudNodes);
        List<TreeNode> tmpList = new ArrayList<>();
        tmpList.addAll(cloudNodes);
        tmpList.addAll(groupNodes);
        Map<String, TreeNode> idMap = new HashMap<>();
        tmpList.forEach(node -> idMap.put(node.getId(), node));
        // Each node is linked to the node its parent id names, if that node was loaded. A group
        // whose parent group or cloud was filtered out is never attached and so does not show.
        tmpList.forEach(node -> {
            if (idMap.containsKey(node.getParentid())) {
                TreeNode treeNode = idMap.get(node.getParentid());
                treeNode.addChild(node);
            }
        });
    }

    /**
     * 添加bizcloud的过滤条件，排除黑名单及不可用的cloud
     * @param oldCloudIdFilter 原有过滤条件
     * @param fieldName        cloud ID字段名
     * @return 追加后的过滤条件
     */
    private static QFilter[] appendCloudIdQFilter(QFilter[] oldCloudIdFilter, String fieldName) {

        // Collects one "not in" condition per non-empty exclusion set.
        List<QFilter> filterList = new ArrayList<>();
        /*
         * 黑名单cloud
         */
        Map<String, String> cloudBlackMap = RunModeServiceHelper.getCloudBlacklist();
        if (!CollectionUtils.isEmpty(cloudBlackMap)) {
            filterList.add(new QFilter(fieldName, "not in", cloudBlackMap.keySet()));
        }

        /*
         * 获取不可用的cloud
         */
        Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
        if (!CollectionUtils.isEmpty(disabledCloudIds)) {
            filterList.add(new QFilter(fieldName, "not in", disabledCloudIds));
        }
        // With nothing to exclude, the caller's array is returned unchanged.
        if (CollectionUtils.isEmpty(filterList)){
            return oldCloudIdFilter;
        }
        // The exclusions come first, followed by the original filters, and the query applies all
        // of them together.
        filterList.addAll(Arrays.asList(oldCloudIdFilter));
        return filterList.toArray(new QFilter[0]);
    }

    /**
     * @return List<TreeNode>
     * @remark 取得所有Cloud节点
     */
    private static List<TreeNode> getCloudNodes() {
        List<TreeNode> cloudNode = new ArrayList<>(10);
        String fields = "id, number, name";
        String orderby = "sequence asc";
        // The filter array starts empty, so only the cloud exclusions restrict the query.
        QFilter[] filters = {};
        filters = appendCloudIdQFilter(filters, "id");
        DynamicObject[] objects = BusinessDataServiceHelper.load("bos_devportal_bizcloud",
                fields, filters, orderby);
        for (DynamicObject object : objects) {
            TreeNode node = new TreeNode();
            String name = object.getLocaleString("name").getLocaleValue();
            // A cloud whose localized name is empty gets no node.
            if (!StringUtils.isEmpty(name)) {
                node.setText(name);
                node.setParentid("0");
                // The "cloud_" prefix keeps cloud ids apart from numeric group ids, and lets a
                // group with no parent point at its cloud.
                node.setId(PREFIX_CLOUD + object.getString(ID));
                node.setData("cloud");
                cloudNode.add(node);
            }
        }
        return cloudNode;
    }

    /**
     * @param createOrgId 当前组织ID
     * @return List<TreeNode> 辅助资料组的树型列表
     */
    protected static List<TreeNode> getGroupNodes(Long createOrgId) {
        return getGroupNodes(createOrgId, null);
    }

    /**
     * @param createOrgId 当前组织ID
     * @param qFilter     过滤条件
     * @return List<TreeNode> 辅助资料组的树型列表
     * @remark 辅助资料组的树型列表且添加过滤条件
     */
    protected static List<TreeNode> getGroupNodesByQflter(Long createOrgId, QFilter qFilter) {
        return getGroupNodes(createOrgId, qFilter);
    }

    /**
     * @param createOrgId 当前组织ID
     * @param qFilter     过滤条件
     * @return List<TreeNode> 辅助资料组的树型列表
     * @remark 根据组织ID取得在此组织下的有效辅助资料组，不显示尚未支持当前组织的辅助资料数据
     */
    private static List<TreeNode> getGroupNodes(Long createOrgId, QFilter qFilter) {
        List<TreeNode> groupNodes = new ArrayList<>(10);
        String fields = "id, number, name, parent, fbizcloudid,createorg,ctrlview";
        // 直接在查询条件里加上数据权限过滤
        DynamicObject[] objects = BusinessDataServiceHelper.load(ASSISTANT_GROUP_ENTITYID,
                fields, new QFilter[]{qFilter});

        // 辅助资料组对应的控制组织
        HashMap<String, List<Long>> viewSuperiorMap = new HashMap<>();

        // 当前操作组织对应的功能
        List<String> allViewFunclist = new ArrayList<>();
        List<String> allNotHaveView = new ArrayList<>();
        for (DynamicObject object : objects) {
            // 过滤所属组织不包含在当前组织控制
            if (filterGroup(object, createOrgId, viewSuperiorMap, allViewFunclist, allNotHaveView)) {
                continue;
            }
            TreeNode node = new TreeNode();
            String name = object.getLocaleString("name").getLocaleValue();
            if (!StringUtils.isEmpty(name)) {
                node.setText(name);
                node.setId(object.getString(ID));
                node.setData(GROUP_FIELD_FID);
                String bizCloudId = "";
                // A group with no business cloud gets no node.
                if (object.getDynamicObject("fbizcloudid") != null) {
                    bizCloudId = object.getDynamicObject("fbizcloudid").getString(ID);
                    DynamicObject parent = object.getDynamicObject(PARENT);
                    // A group with parent group 7 gets parent id "7"; one with no parent in cloud
                    // 5 gets "cloud_5".
                    if (parent != null) {
                        node.setParentid(String.valueOf(parent.getLong(ID)));
                    } else {
                        node.setParentid(PREFIX_CLOUD + bizCloudId);
                    }
                    groupNodes.add(node);
                }
            }
        }
        return groupNodes;
    }
    
    /**
     * Returns true to hide the group. It is hidden if it has no create org or control view, or if
     * orgId lacks the control view's function. It is shown if its create org is orgId. Otherwise
     * it is shown only when its create org is among orgId's superiors under that view.
     */
    private static boolean filterGroup(DynamicObject object, Long orgId, HashMap<String,List<Long>> viewSuperiorMap,
                                       List<String> allViewFunclist, List<String> allNotHaveView){
        DynamicObject groupCreateOrg = object.getDynamicObject("createorg");
        if (groupCreateOrg == null) {
            return true;
        }
        
        Long groupOrgId = groupCreateOrg.getLong(ID);
        DynamicObject ctrlView = object.getDynamicObject("ctrlview");
        if (ctrlView == null) {
            return true;
        }

        // 当前辅助资料的归属组织的数据是否可控
        String ctrlViewNumber = ctrlView.getString("number");
        // 当前组织操作的权限服务中是否返回该功能
        if (allViewFunclist.contains(ctrlViewNumber)){
        } else if (allNotHaveView.contains(ctrlViewNumber)) {
            // 当前组织没有分配控制组织相关的功能服务，也会使该辅助资料不可见
            return true;
        } else {
            // Each view number is checked against the org at most once per call; the result lands
            // in one of the two lists.
            if (!OrgUnitServiceHelper.checkOrgFunction(orgId, ctrlViewNumber)) {
                allNotHaveView.add(ctrlViewNumber);
                return true;
            }
            allViewFunclist.add(ctrlViewNumber);
        }
        // 当前辅助资料归属组织为选中操作组织时可见
        if (groupOrgId != null) {
            // A group created by the selected org is shown without a superior-org lookup.
            if (groupOrgId.equals(orgId)) {
                return false;
            }
        }
        // 当前辅助资料的控制组织范围
        List<Long> allSuperorIds = viewSuperiorMap.get(ctrlViewNumber);
        // 每种控制组织范围，只去查询一次
        if (CollectionUtils.isEmpty(allSuperorIds)) {
            allSuperorIds = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlViewNumber, orgId);
            allSuperorIds.add(orgId);
            log.info("查询视图", "当前组织" + orgId + "控制视图" + ctrlViewNumber + "上级组织 【" + SerializationUtils.toJsonString(allSuperorIds) + "】");
            viewSuperiorMap.put(ctrlViewNumber, allSuperorIds);
        }
        // For orgId 100 with superiors [10, 20] the list is [10, 20, 100]. A group created by 20
        // is shown, and one created by 30 is hidden.
        return !allSuperorIds.contains(groupCreateOrg.getLong(ID));
    }
}
