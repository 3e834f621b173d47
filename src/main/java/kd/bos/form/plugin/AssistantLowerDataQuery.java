/*
 * Serves a read-only style list of assistant data whose create org lies under a create org passed
 * in as the custom parameter "createOrg". filterContainerInit stores that parameter in the page
 * cache and sets it as the default of the create-org filter column. setFilter later reads the
 * cached value and builds the main-org filter from the tree node currently selected. getPermOrg
 * supplies the user's permitted orgs to both the create-org combo items and the create-org F7
 * filter. refreshNode moves the tree to the "groupId" parameter once, tracked by the
 * "initCurrentNode" cache flag.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @remark 下级组织辅助资料页面
 */
public class AssistantLowerDataQuery extends AssistantTreeListEdit {

    private static Log log = LogFactory.getLog(AssistantLowerDataQuery.class);
    private static final String DEFAULT_FUNC = "16";

    @Override
    public void setFilter(SetFilterEvent e) {
        // The sort order is set before any early return, so it applies even when no create org is
        // cached.
        e.setOrderBy("group.number,number,seq");
        String createOrg = this.getPageCache().get("createOrg");
        // The cache entry exists only if filterContainerInit saw a "createOrg" parameter; without
        // it the list gets no main-org filter at all.
        if (StringUtils.isEmpty(createOrg)) {
            return;
        }
        long createOrgId = Long.parseLong(createOrg);

        String currentNodeId = (String) this.treeListView.getTreeModel().getCurrentNodeId();
        if (null == currentNodeId) {
            // The condition 1 != 1 matches no row, so with no node selected the list loads
            // nothing.
            QFilter unLoadDataFilter = new QFilter("1", "!=", 1);
            e.setMainOrgQFilter(unLoadDataFilter);
            return;
        } else if ("myroot".equals(currentNodeId)) {
            QFilter orgFilter = getSubOrgCtrlFilter(createOrgId);
            e.setMainOrgQFilter(orgFilter);
            return;
        } else if (currentNodeId.startsWith("cloud_")) {
            // A cloud node keeps the subordinate-org filter and adds a second condition: the
            // record's group must be one of the groups shown under that cloud.
            QFilter orgFilter = getSubOrgCtrlFilter(createOrgId);
            List<TreeNode> groupNodes = getGroupNodes(currentNodeId);
            List<Long> groupIds = new ArrayList<>(groupNodes.size());
            groupNodes.forEach(groupNode -> groupIds.add(Long.valueOf(groupNode.getId())));
            QFilter groupFilter = new QFilter("group.id", "in", groupIds);
            orgFilter.and(groupFilter);
            e.setMainOrgQFilter(orgFilter);
            return;
        }
        // Any other node is treated as a group node, so its id must parse as a long; the group's
        // own control view then decides which orgs count as subordinate.
        e.setMainOrgQFilter(getSubDataFilter(Long.valueOf(currentNodeId), createOrgId));
    }

    @Override
    public void initialize() {
        super.initialize();
        // Hides the new, edit and delete buttons on this view.
        this.getView().setVisible(Boolean.FALSE, new String[]{"btnnew", "btnedit", "btndel"});
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter lsp = (ListShowParameter) this.getView().getFormShowParameter();
        Object createOrgParam = lsp.getCustomParam("createOrg");
        if (createOrgParam == null) {
            return;
        }
        // setFilter reads the create org from this cache entry, not from the show parameter.
        this.getPageCache().put("createOrg", createOrgParam.toString());
        long createOrgId = Long.parseLong(createOrgParam.toString());
        FilterColumn createOrgFilterColumn = args.getFilterColumn("createorg.name");
        createOrgFilterColumn.setDefaultValue(Long.toString(createOrgId));
    }

    @Override
    void setFilterColumn(FilterColumn filterColumn) {
        List<ComboItem> combos;
        HasPermOrgResult result = this.getPermOrg();
        // With permission on all orgs, buildComboItems is called with no filter; otherwise the
        // items are limited to the permitted org ids.
        if (result.hasAllOrgPerm()) {
            combos = this.buildComboItems(null);
        } else {
            List<Long> hasPermOrgIds = result.getHasPermOrgs();
            // A null list becomes an empty one, so the "in" filter is still built on a list.
            if (null == hasPermOrgIds) {
                hasPermOrgIds = new ArrayList<>(0);
            }
            combos = this.buildComboItems(new QFilter[]{new QFilter("id", "in", hasPermOrgIds)});
        }
        ((CommonFilterColumn) filterColumn).setComboItems(combos);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Only the create-org F7 is narrowed; other fields keep whatever the parent class set.
        if (!"createorg.id".equals(args.getFieldName())) {
            return;
        }
        HasPermOrgResult result = this.getPermOrg();
        if (result.hasAllOrgPerm()) {
            return;
        }
        List<Long> hasPermOrgIds = result.getHasPermOrgs();
        if (null == hasPermOrgIds) {
            hasPermOrgIds = new ArrayList<>(0);
        }
        // The list is copied into an ArrayList so it can be handed to the event as a mutable list;
        // existing F7 filters are extended, not replaced.
        List<QFilter> filters = new ArrayList<>(Collections.singletonList(new QFilter("id", "in", hasPermOrgIds)));
        List<QFilter> f7SelectFilters = args.getQfilters();
        if (f7SelectFilters == null) {
            args.setQfilters(filters);
        } else {
            f7SelectFilters.addAll(filters);
        }
    }

    private HasPermOrgResult getPermOrg() {
        // app number to appId
        String appId = null;
        // The form's app id holds an app number, which is mapped to the app's ID; a blank number
        // leaves appId null.
        String appNumber = this.getView().getFormShowParameter().getAppId();
        if (StringUtils.isNotBlank(appNumber)) {
            try {
                // If the lookup throws, the app of the assistant detail entity is used instead.
                appId = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                // 如果根据应用编码没有获取到应用ID, 将应用ID设置为辅助资料应用ID
                MainEntityType met = EntityMetadataCache.getDataEntityType("bos_assistantdata_detail");
                appId = met.getAppId();
            }
        }
        // Asks for the orgs on which the current user holds the given permission item for the
        // assistant detail entity.
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
                "bos_assistantdata_detail", "2AXP/7L+N72=");
    }

    /**
     * @param e 事件参数
     * @remark 首次刷新时定位到参数groupId指定的分组节点
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        ListShowParameter fsp = (ListShowParameter) this.getView().getFormShowParameter();
        Object groupId = fsp.getCustomParam("groupId");
        String initCurrentNode = (String) this.getPageCache().get("initCurrentNode");
        // After the first positioning the flag is "false", so later refreshes no longer pull the
        // focus back to the group.
        if (groupId == null || "false".equals(initCurrentNode)) {
            return;
        }
        TreeNode root = this.getTreeModel().getRoot();
        TreeNode treeNode = root.getTreeNode(groupId.toString());
        this.getTreeModel().setCurrentNodeId(groupId.toString());
        this.getTreeListView().getTreeView().focusNode(treeNode);
        this.getPageCache().put("initCurrentNode", "false");
    }

    private QFilter getSubOrgCtrlFilter(long createOrgId) {
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(createOrgId);
        // Collects the orgs subordinate to the create org under the fixed view DEFAULT_FUNC, used
        // for the root and cloud nodes.
        List<Long> subordinateOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(DEFAULT_FUNC, orgIds, false);
        return new QFilter("createorg.id", "in", subordinateOrgIds);
    }

    private QFilter getSubDataFilter(Long currentNodeId, long createOrgId) {
        // For a group node the subordinate orgs come from that group's own control view.
        String viewId = AssistantDataServiceHelper.getAssistantDataCtrlView(currentNodeId);
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(createOrgId);
        List<Long> subordinateOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, orgIds, false);
        return new QFilter("createorg.id", "in", subordinateOrgIds);
    }

    private List<TreeNode> getGroupNodes(String currentNodeId) {
        // Stays 0 when no create org can be resolved for the page.
        Long createOrgId = 0L;
        String createOrg = AssistantLisUtil.getCreateOrg(this);
        if (StringUtils.isNotBlank(createOrg)) {
            this.getPageCache().put("createOrg", createOrg);
            createOrgId = Long.valueOf(createOrg);
        }
        // A cloud node id such as "cloud_123" yields "123", which is matched against the groups'
        // fbizcloudid.
        QFilter cloudFilter = new QFilter("fbizcloudid", "=", currentNodeId.split("_")[1]);
        return AssistantTreeUtils.getGroupNodesByQflter(createOrgId, cloudFilter);
    }
}
