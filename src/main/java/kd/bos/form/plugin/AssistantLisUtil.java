/*
 * Static helpers shared by assistant-data list plugins, with no state of their own. They check
 * permissions against the app resolved from the form's app number and choose a default create org
 * from page cache, permitted orgs and the org list. They read a group's group-control flag and
 * find a view's root org. getGroupId recovers a single group id from custom parameters or from
 * nested list filters. getUseOrgIds resolves use orgs from the show parameter or the parent view.
 */
package kd.bos.form.plugin;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 功能描述：辅助资料列表插件工具类
 *
 */
public class AssistantLisUtil {
    private static final Log LOGGER = LogFactory.getLog(AssistantLisUtil.class);

    private static final String ENTITY_ASSISTANT_DATA = "bos_assistantdata_detail";
    private static final String ENTITY_ASSISTANT_GROUP = "bos_assistantdatagroup";
    private static final String PARA_ASSISTANT_TYPE_ID = "prop_assistant_type_id";
    private static final String PROP_GROUP         = "group";
    private static final String PROP_GROUP_ID      = "group.id";
    private static final String PROP_GROUP_NUMBER  = "group.number";

    /**
     * 校验用户权限
     * @param plugin 列表插件
     * @param permItem 权限项标识
     * @param createOrg 校验权限的组织
     * @param entity 实体
     * @return 校验结果
     */
    public static boolean validateUserPerm(AbstractFormPlugin plugin, String permItem, Long createOrg, String entity) {
        // The permission service returns an int, and only 1 counts as granted.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), createOrg, getAppId(entity, plugin), entity, permItem) == 1;
    }

    /**
     * 列表初始化获取创建组织
     * @param plugin 列表插件
     * @return java.lang.String
     */
    public static String getCreateOrg(StandardTreeListPlugin plugin) {
        // A create org already stored in the page cache wins over every other source.
        String createOrg = plugin.getPageCache().get("createOrg");
        if (StringUtils.isNotBlank(createOrg)) {
            return createOrg;
        }

        List<Long> hasPermOrgIds = getAssistantQueryPermissionOrgId(plugin);
        long loginOrg = RequestContext.get().getOrgId();
        if (!CollectionUtils.isEmpty(hasPermOrgIds)) {
            // The login org is preferred when it has query permission; otherwise the first
            // permitted org is used.
            if (hasPermOrgIds.contains(loginOrg)) {
                return String.valueOf(loginOrg);
            } else {
                return hasPermOrgIds.get(0).toString();
            }
        }

        List<Long> allOrgId = OrgUnitServiceHelper.getAllOrg("15");
        // With no permitted orgs, the first org from getAllOrg("15") is used only when the login
        // org is not in that list; otherwise the login org is returned.
        if (!CollectionUtils.isEmpty(allOrgId) && !allOrgId.contains(loginOrg)) {
            return allOrgId.get(0).toString();
        }

        return String.valueOf(loginOrg);
    }

    /**
     * 通过用户和实体获取有权限的组织ID
     * @param plugin 列表插件
     * @return java.util.List<java.lang.Long>
     */
    public static List<Long> getAssistantQueryPermissionOrgId(StandardTreeListPlugin plugin) {
        long userId = RequestContext.get().getCurrUserId();
        String appId = getAppId(ENTITY_ASSISTANT_DATA, plugin);

        // Returns the orgs where the current user holds this permission item on the assistant-data
        // detail entity.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, ENTITY_ASSISTANT_DATA, "47150e89000000ac");
        return result.getHasPermOrgs();
    }

    /**
     * 判断辅助资料分类是否集团管控
     * @param assistantGroupId 辅助资料分类ID
     * @return 校验结果
     */
    public static boolean isGroupControl(long assistantGroupId) {
        DynamicObject groupDynamicObject = BusinessDataServiceHelper.loadSingle(assistantGroupId, ENTITY_ASSISTANT_GROUP);
        // A group that cannot be loaded counts as not group-controlled.
        return null != groupDynamicObject && groupDynamicObject.getBoolean("isgroupcontrol");
    }

    /**
     * 获取应用ID
     * @param entity 实体
     * @param plugin 插件
     * @return java.lang.String
     */
    private static String getAppId(String entity, AbstractFormPlugin plugin) {
        MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
        String  appNumber = plugin.getView().getFormShowParameter().getAppId();
        String appid = null;
        // A blank app number yields null; when the lookup by app number throws, the entity
        // metadata's app id is used instead.
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appid = met.getAppId();
            }
        }
        return appid;
    }

    /**
     * 根据组织视图获取根节点
     * @param viewId 组织视图ID
     * @return java.lang.Long
     */
    public static Long getRootOrgIdByView(Long viewId) {
        OrgTreeParam orgTreeParam = new OrgTreeParam();
        // Asks for the tree root of the given org view; when no root is found, the global root org
        // is returned.
        orgTreeParam.setId(0);
        orgTreeParam.setOrgViewId(viewId);
        Map<String, Object> rootNodeMap = OrgUnitServiceHelper.getTreeRootNodeMapById(orgTreeParam);
        if (!CollectionUtils.isEmpty(rootNodeMap)) {
            // The map's "id" value must be a Long, or this cast throws ClassCastException.
            return (Long) rootNodeMap.get("id");
        } else {
            return OrgUnitServiceHelper.getRootOrgId();
        }
    }

    /**
     * 从列表实体参数代获分类ID
     * @param parameter 列表实体参数
     * @return java.lang.String
     */
    static String getGroupId(ListShowParameter parameter) {
        //【优先级1】获取分类ID
        Object group = parameter.getCustomParam(PARA_ASSISTANT_TYPE_ID);
        // Sources are tried in order: prop_assistant_type_id, then group, then the list's own
        // filters; the first non-blank value wins.
        if (StringUtils.isNotBlank(group)) {
            return group.toString();
        }

        //【优先级2】获取传递的分类ID参数
        group = parameter.getCustomParam(PROP_GROUP);
        if (StringUtils.isNotBlank(group)) {
            return group.toString();
        }

        //【优先级3】解析分类字段过滤条件，获取分类ID
        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        return parsingGroupFromFilter(filters);
    }

    /**
     * 从过滤条件中解析分类ID
     * @param filters 过滤条件
     * @return 分类ID
     */
    private static String parsingGroupFromFilter(List<QFilter> filters) {
        Set<Long> groupIds = new HashSet<>(1);
        Set<String> groupNums = new HashSet<>(1);

        //解析辅助资料分类字段过滤条件
        filters.forEach(f -> parsingAttributeValue(f, groupIds, groupNums));

        //存在多个分类ID返回空值
        if (groupIds.size() > 1) {
            // Two or more distinct ids make the group ambiguous, so null is returned without
            // querying.
            return null;
        }

        //无分类编码只有一个分类ID
        if (groupNums.isEmpty() && groupIds.size() == 1) {
            return groupIds.iterator().next().toString();
        }

        // Group numbers are turned into ids and merged with any id already found, so the result is
        // unique only when they agree; e.g. id 5 plus number G01 resolving to 5 gives "5", but G01
        // resolving to 7 gives null.
        QFilter[] groupFilters = {new QFilter("number", "in", groupNums)};
        // Try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet ds = ORM.create().queryDataSet(AssistantLisUtil.class.getName(), ENTITY_ASSISTANT_GROUP, "id", groupFilters)) {
            ds.forEach(r -> groupIds.add(r.getLong("id")));
        }

        return groupIds.size() == 1 ? groupIds.iterator().next().toString() : null;
    }

    /**
     * 解析辅助资料分类字段的过滤值
     * @param filter 过滤条件
     * @param groupIds 分类id参数
     * @param groupNums 分类编码参数
     */
    private static void parsingAttributeValue(QFilter filter, Set<Long> groupIds, Set<String> groupNums) {
        if (null == filter) {
            return;
        }
        String property = filter.getProperty();
        Object value = filter.getValue();
        String cp = filter.getCP();
        // Only the properties group, group.id and group.number (case-insensitive) with = or in are
        // read; other operators, and in values that are neither Iterable nor arrays, are ignored.
        try {
            //值为分类ID或其集合，字段过滤条件可用 = in
            if (PROP_GROUP.equalsIgnoreCase(property) || PROP_GROUP_ID.equalsIgnoreCase(property)) {
                if ("=".equals(cp)) {
                    // A non-numeric or null value throws here, is logged, and skips only this
                    // filter's own value.
                    groupIds.add(Long.valueOf(value.toString()));
                } else if ("in".equals(cp)) {
                    if (value instanceof Iterable) {
                        ((Iterable<?>) value).forEach(i -> groupIds.add(Long.valueOf(i.toString())));
                    } else if (value.getClass().isArray()) {
                        int length = Array.getLength(value);
                        for (int i = 0; i < length; i++) {
                            groupIds.add(Long.valueOf(Array.get(value, i).toString()));
                        }
                    }
                }
            } else if (PROP_GROUP_NUMBER.equalsIgnoreCase(property)) {
                if ("=".equals(cp)) {
                    groupNums.add(value.toString());
                } else if ("in".equals(cp)) {
                    if (value instanceof Iterable) {
                        ((Iterable<?>) value).forEach(i -> groupNums.add(i.toString()));
                    } else if (value.getClass().isArray()) {
                        int length = Array.getLength(value);
                        for (int i = 0; i < length; i++) {
                            groupNums.add(Array.get(value, i).toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("从过滤条件中解析分类ID异常...", e);
        }

        // Nested filters are walked recursively outside the try, so they are still read after a
        // parse error in their parent.
        filter.getNests(true).forEach(f -> parsingAttributeValue(f.getFilter(), groupIds, groupNums));
    }

    /**
     * 处理使用组织
     * @param listShowParameter 列表参数
     * @param parentView 父视图
     * @return java.util.List<java.lang.Long>
     */
    static List<Long> getUseOrgIds(ListShowParameter listShowParameter, IFormView parentView) {
        // 获取使用组织集合
        List<Long> useOrgIds = new ArrayList<>(10);
        // The sources are tried in order: list of use orgs, single use org, flexible-field
        // parent's orgId parameter, and the parent's createorg. The first non-empty one wins, and
        // an empty list means none matched.
        if (!CollectionUtils.isEmpty(listShowParameter.getUseOrgIds())) {
            for (Object useOrgIdObj : listShowParameter.getUseOrgIds()) {
                // Elements are converted through their text, so values such as Integer or String
                // become Long; non-numeric text throws NumberFormatException.
                useOrgIds.add(Long.valueOf(String.valueOf(useOrgIdObj)));
            }
            return useOrgIds;
        }

        // 获取使用组织单值
        long useOrgId = listShowParameter.getUseOrgId();
        // Zero means no single use org was passed.
        if (useOrgId != 0) {
            useOrgIds.add(useOrgId);
            return useOrgIds;
        }

        // 获取柔性域实体父视图组织
        Long flexUseOrgId = getUseOrgOnFlex(parentView);
        if (null != flexUseOrgId) {
            useOrgIds.add(flexUseOrgId);
            return useOrgIds;
        }

        // 获取单据/列表父视图组织
        Long billUseOrgId = getUseOrgFromParentView(parentView);
        if (null != billUseOrgId) {
            useOrgIds.add(billUseOrgId);
            return useOrgIds;
        }

        return useOrgIds;
    }

    /**
     * 从柔性域父视图中获取组织
     * @param parentView 父视图
     * @return java.lang.Long
     */
    private static Long getUseOrgOnFlex(IFormView parentView) {
        if (null == parentView) {
            return null;
        }

        FormShowParameter parentFormShowParameter = parentView.getFormShowParameter();
        Object orgId = parentFormShowParameter.getCustomParam("orgId");
        if (Objects.nonNull(orgId)) {
            // The parent's orgId custom parameter is parsed from its text; a non-numeric value
            // throws NumberFormatException.
            return Long.valueOf(orgId.toString());
        }

        return null;
    }

    /**
     * 从单据父视图中获取使用组织
     * @param parentView 父视图
     * @return Long
     */
    private static Long getUseOrgFromParentView(IFormView parentView) {
        if (null == parentView) {
            return null;
        }

        Map<String, IDataEntityProperty> allFields = parentView.getModel().getDataEntityType().getAllFields();
        // The parent model must declare a createorg field; an object value gives its id, a Long is
        // returned as is, and anything else yields null.
        if (!CollectionUtils.isEmpty(allFields) && allFields.containsKey("createorg")) {
            Object createOrgObj = parentView.getModel().getValue("createorg");
            if (createOrgObj instanceof DynamicObject) {
                return ((DynamicObject)  createOrgObj).getLong("id");
            } else if (createOrgObj instanceof Long) {
                return (Long) createOrgObj;
            }
        }

        return null;
    }
}
