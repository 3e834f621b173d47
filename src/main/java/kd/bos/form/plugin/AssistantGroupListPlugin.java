/*
 * Restricts a lookup list of assistant-data groups to the groups that fit the single use org's
 * place in the organization structure. setFilter resolves the use org, using the parameter or,
 * when it is 0, the parent view's createorg or the root org. It then loads that org's structure
 * rows and maps each view id to the org numbers in its "!"-separated long number. Groups are then
 * queried by control view and create-org number, and only groups whose create org appears under
 * their own control view are kept. Non-lookup lists and lists given several use orgs get no filter
 * from this class.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class AssistantGroupListPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(AssistantGroupListPlugin.class);
    private static final String VIEW_ID              = "view.id";
    private static final String CREATEORG_NUMBER     = "createorg.number";
    private static final String CTRL_VIEW_ID         = "ctrlview.id";
    private static final String ENTITY_ASSISTANT_GROUP = "bos_assistantdatagroup";

    @Override
    public void setFilter(SetFilterEvent e) {
        // 获取Lookup
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();

        // Only lookup (F7) lists are restricted; normal list views are left untouched.
        if (!listShowParameter.isLookUp()) {
            return;
        }

        // 获取使用组织
        List<Long> useOrgIds = listShowParameter.getUseOrgIds();
        // When a list of use orgs is passed, this plugin adds no filter.
        if (!CollectionUtils.isEmpty(useOrgIds)) {
            return;
        }

        Long useOrgId = listShowParameter.getUseOrgId();
        // A use org of 0 means none was passed, so the parent view's createorg or the root org is
        // used.
        if (useOrgId == 0L) {
            useOrgId = getUseOrgOrDefault();
        }

        // 获取使用组织视图及其上级的所有组织
        QFilter viewFilter = new QFilter("org", "=", useOrgId);
        DynamicObjectCollection useOrgStructures = QueryServiceHelper.query("bos_org_structure", "longnumber,view.id", new QFilter[]{viewFilter});
        // With no structure rows for the org, no condition is added and every group stays visible.
        if (CollectionUtils.isEmpty(useOrgStructures)) {
            return;
        }

        // 构建视图与组织编码的关系，跳过ID为1和15的视图
        Set<String> createOrgNumbers = new HashSet<>(16);
        Map<Long, List<String>> viewOrgMap = new HashMap<>(useOrgStructures.size());
        for (DynamicObject orgStructure : useOrgStructures) {
            Long viewId = orgStructure.getLong("view.id");
            // Rows in views 1 and 15 are skipped and add nothing to the map.
            if (viewId.equals(1L) || viewId.equals(15L)) {
                continue;
            }
            // 获取组织长编码
            String longNumber = orgStructure.getString("longnumber");
            if (StringUtils.isEmpty(longNumber)) {
                continue;
            }
            // 拆分长编码
            String[] viewCreateOrgNumbers = longNumber.split("!");
            Set<String> viewOrgSet = new HashSet<>(Arrays.asList(viewCreateOrgNumbers));
            createOrgNumbers.addAll(viewOrgSet);
            // 将组织编码加入对应视图
            viewOrgMap.computeIfAbsent(viewId, k -> new ArrayList<>()).addAll(Arrays.asList(viewCreateOrgNumbers));
        }

        // 查询辅助资料分组
        String groupSelectFields = "createorg.number,ctrlview.id,id";
        // The two IN conditions are checked independently, so the query can return a group whose
        // view and create org come from different structure rows; the loop below removes those.
        QFilter groupFilter = new QFilter(CTRL_VIEW_ID, "in", viewOrgMap.keySet());
        groupFilter.and(CREATEORG_NUMBER, "in", createOrgNumbers);
        DynamicObjectCollection groups = QueryServiceHelper.query(ENTITY_ASSISTANT_GROUP, groupSelectFields, new QFilter[]{groupFilter});

        // 过滤业务对象中是否满足条件
        Set<Long> availableGroups = new HashSet<>(groups.size());
        for (DynamicObject group : groups) {
            Long viewId = group.getLong(CTRL_VIEW_ID);
            String createOrgNumber = group.getString(CREATEORG_NUMBER);
            // The map always has an entry here because the query only returned views from its key
            // set. Example: view 2 maps to [A,B] and view 3 to [C]; a group with ctrlview 2 and
            // create org C is returned but dropped.
            if (viewOrgMap.get(viewId).contains(createOrgNumber)) {
                Long groupId = group.getLong("id");
                availableGroups.add(groupId);
            }
        }
        // The id filter is added even when no group matched.
        e.getQFilters().add(new QFilter("id", "in", availableGroups));
    }

    /**
     * Reads createorg from the parent page's model and falls back to the root org in every other
     * case.
     */
    private Long getUseOrgOrDefault() {
        String parentViewPageId = getView().getFormShowParameter().getParentPageId();
        IFormView parentView = getView().getViewNoPlugin(parentViewPageId);
        Map<String, IDataEntityProperty> allFields = new HashMap<>(16);
        IDataModel parentModel;
        try {
            // Any failure here, including a missing parent view, is logged and answered with the
            // root org instead of breaking the list.
            parentModel = parentView.getModel();
            allFields.putAll(parentModel.getDataEntityType().getAllFields());
        } catch (Exception e) {
            log.error("获取创建组织失败：", e);
            return OrgUnitServiceHelper.getRootOrgId();
        }
        if (allFields.containsKey("createorg") && parentModel.getValue("createorg") != null) {
            Object createOrg = parentModel.getValue("createorg");
            // createorg may be a referenced object, whose id is used, or a raw Long; any other
            // type falls back to the root org.
            if (createOrg instanceof DynamicObject) {
                return ((DynamicObject) createOrg).getLong("id");
            } else if (createOrg instanceof Long) {
                return (Long) createOrg;
            } else {
                return OrgUnitServiceHelper.getRootOrgId();
            }
        } else {
            return OrgUnitServiceHelper.getRootOrgId();
        }
    }
}
