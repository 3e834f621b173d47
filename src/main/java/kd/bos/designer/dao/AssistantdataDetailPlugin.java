/*
 * Drives a form for editing one assistant data detail record. When a new record opens, it sets the
 * group, creating org and control strategy. As the user edits name, number, parent or group, it
 * keeps parent, full name and creating org in step. It also narrows the parent lookup list to
 * items of the same group that the creating org can see. On import it turns creating org, group
 * and parent references given by number, name or another property into ids, using batch queries,
 * and writes each id back into the source row's map. Creating org and group are resolved before
 * parent, because parent resolution only takes rows whose group map already holds an id.
 */
package kd.bos.designer.dao;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ParentBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AssistantUtils;
import kd.bos.license.api.ILicenseService;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 辅助资料详情插件
 */
public class AssistantdataDetailPlugin extends AbstractBasePlugIn {
    /**
     * Used only to log a value that fails to parse during import resolution.
     */
    private static Log LOGGER = LogFactory.getLog(AssistantdataDetailPlugin.class);
    public static final String GROUP_NUMBER = "group";
    public static final String PARENT_ID = "parent";
    /**
     * Resource project name passed to ResManager so the error notice and lookup caption load as
     * localized strings.
     */
    private static final String BOS_DESIGNER_PLUGIN = "bos-bd-formplugin";
    private static final String ENTITY_ASSISTANT = "bos_assistantdata_detail";
    private static final String ENTITY_ASSISTANT_GROUP = "bos_assistantdatagroup";
    private static final String ORG_STRUCTURE_ENTITY = "bos_org_structure";
    private static final String BTN_SAVE = "btnsave";
    private static final String BTN_SAVE_NEW = "btnsaveandnew";
    /**
     * Separator in hierarchical numbers: the parent number is everything before the last dot, so
     * "01.02" has parent "01".
     */
    private static final String SPLIT = ".";
    private static final String CREATEORG = "createOrg";
    private static final String CTRL_VIEW = "ctrlview";
    private static final String CTRL_VIEW_ID = "ctrlview.id";
    private static final String CREATE_ORG_ID = "createorg.id";
    /**
     * Tree node id prefix for nodes that are not groups; such ids are never used as a group value.
     */
    private static final String CLOUD = "cloud_";
    private static final String MY_ROOT = "myroot";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ParentBasedataEdit parent = getView().getControl(PARENT_ID);
        parent.addBeforeF7SelectListener(this::beforeParentF7Select);
        this.addClickListeners(BTN_SAVE, BTN_SAVE_NEW);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        final String asstTypeId = (String) parameter.getCustomParam("_Assistant_Group_");
        IFormView parentView = this.getView().getViewNoPlugin(parameter.getParentPageId());
        long defRootOrgId = OrgUnitServiceHelper.getRootOrgId();
        String createOrg = null;
        if (null != asstTypeId) {
            this.getModel().setValue(GROUP_NUMBER, asstTypeId);
            DynamicObject group = (DynamicObject) this.getView().getModel().getValue(GROUP_NUMBER);
            // A group without a creating org falls back to the root org.
            long orgId = group.get(CREATE_ORG_ID) == null ? defRootOrgId : group.getLong(CREATE_ORG_ID);
            createOrg = String.valueOf(orgId);
        }
        if (parentView instanceof ListView) {
            ListView listView = (ListView) parentView;
            String currentNodeId = (String) listView.getTreeListView().getTreeModel().getCurrentNodeId();
            // Blank ids, ids starting with "cloud_" or "app_", and "myroot" are not group nodes,
            // so the group set above stays. Any other node id replaces it.
            boolean notDataDetailNode = StringUtils.isBlank(currentNodeId) || currentNodeId.startsWith(CLOUD)
                    || currentNodeId.startsWith("app_") || MY_ROOT.equals(currentNodeId);
            if (!notDataDetailNode) {
                this.getModel().setValue(GROUP_NUMBER, currentNodeId);
            }
        }
        // Consulted only when a calling view exists and no group gave a creating org.
        if (parentView != null && StringUtils.isBlank(createOrg)) {
            IPageCache pageCache = parentView.getService(IPageCache.class);
            createOrg = pageCache.get(CREATEORG);
        }
        DynamicObject currCreateOrg = (DynamicObject) this.getModel().getValue("createorg");
        Long currOrg = RequestContext.get().getOrgId();
        // The creating org is replaced only while the current one is empty, is the root org, or
        // equals the user's current org. For example, with root 100, user org 200 and current
        // creating org 300, none match and 300 is kept.
        boolean isSwitchCreateOrg = currCreateOrg == null || ((Long) currCreateOrg.getPkValue()).longValue() == defRootOrgId || currCreateOrg.getPkValue().equals(currOrg);
        if (StringUtils.isNotBlank(createOrg) && isSwitchCreateOrg) {
            this.getModel().setValue("createorg", Long.parseLong(createOrg));
        }
        // Copying the strategy here lets parentPropertyChanged compare it later without reloading
        // the group.
        Object group = this.getModel().getValue(GROUP_NUMBER);
        if (group instanceof DynamicObject) {
            this.getModel().setValue("ctrlstrategy", ((DynamicObject) group).getString("ctrlstrategy"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setEnable(Boolean.FALSE, new String[]{GROUP_NUMBER, "createorg"});
        Map<String, Object> parentInfo = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("tree_parent_id");
        if (parentInfo != null) {
            String fieldKey = (String) parentInfo.get("key");
            String value = (String) parentInfo.get("value");
            // A preset value containing "cloud_" ends the method here, so the control view copy,
            // the licence check and the changed-flag reset are all skipped.
            if(value.contains(CLOUD)) {
                return;
            }
            this.getModel().setValue(fieldKey, value);
        }
        DynamicObject group = (DynamicObject) this.getView().getModel().getValue(GROUP_NUMBER);
        if (null != group) {
            this.getModel().setValue(CTRL_VIEW, group.get(CTRL_VIEW_ID));
        }
        // The licence service is looked up by name each time data is bound.
        ILicenseService service = (ILicenseService) ServiceFactory.getService("ILicenseService");
        boolean isSingleOrgManageMode = service.isSingleOrgManageMode();

        if (isSingleOrgManageMode) {
            this.getView().setVisible(false, CTRL_VIEW);
        }
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        Object source = e.getSource();
        BaseView view = (BaseView) source;
        DynamicObject dataEntity = view.getModel().getDataEntity();
        Long fid = dataEntity.getLong("group_Id");
        this.getModel().setValue(GROUP_NUMBER, fid);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        if ("name".equals(property)) {
            namePropertyChanged();
        } else if (PARENT_ID.equals(property)) {
            parentPropertyChanged();
        } else if ("number".equals(property)) {
            numberPropertyChanged();
        } else if (GROUP_NUMBER.equals(property)) {
            groupPropertyChanged();
        }
    }

    /**
     * Takes the creating org from the newly chosen group. If the number is hierarchical, it looks
     * up the parent by number prefix within that group, using the cached loader. For example,
     * number "01.02.03" searches for "01.02" and sets it as the parent if found.
     */
    private void groupPropertyChanged() {
        DynamicObject group = (DynamicObject) this.getModel().getValue(GROUP_NUMBER);
        if (group != null && group.get("createorg") != null) {
            final Object createOrg = ((DynamicObject) group.get("createorg")).getPkValue();
            this.getModel().setValue("createorg", createOrg);
            String number = (String) this.getModel().getValue("number");
            if (StringUtils.isNotBlank(number) && number.contains(SPLIT)) {
                String parentNumber = number.substring(0, number.lastIndexOf(SPLIT));
                QFilter[] filters = { new QFilter("number", "=", parentNumber), new QFilter(GROUP_NUMBER, "=", group.getPkValue()) };
                DynamicObject parentObj = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_ASSISTANT, "id,number", filters);
                if (parentObj != null) {
                    this.getModel().setValue(PARENT_ID, parentObj.getPkValue());
                }
            }
        }
        // The control view follows the group even when the group has no creating org.
        if (null != group) {
            this.getModel().setValue(CTRL_VIEW, group.get(CTRL_VIEW_ID));
        }
    }

    /**
     * Needs a group first; without one it shows an error and stops. Otherwise it derives the
     * parent number from the text before the last dot. It matches only enabled items that pass the
     * assistant data filter for this group and creating org. The parent is set only when a match
     * is found, so an unknown prefix leaves the current parent as it is.
     */
    private void numberPropertyChanged() {
        if (StringUtils.isBlank(this.getModel().getValue(GROUP_NUMBER))) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择类别。", "AssistantdataDetailPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]));
            return;
        }
        String number = (String) this.getModel().getValue("number");
        if (StringUtils.isNotBlank(number) && number.contains(SPLIT)) {
            DynamicObject groupObj = (DynamicObject) this.getModel().getValue(GROUP_NUMBER);
            DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
            // Both ids feed the visibility filter, so the lookup is skipped if either is missing.
            if (groupObj == null || createOrg == null) {
                return;
            }
            long createOrgId = createOrg.getLong("id");
            Long groupId = (Long) groupObj.getPkValue();
            QFilter[] filters = { new QFilter("enable", "=", Boolean.TRUE), new QFilter("number", "=", number.substring(0, number.lastIndexOf(SPLIT))),
                    AssistantDataServiceHelper.getAssistantDataFilter(groupId, createOrgId) };
            DynamicObject parentObj = QueryServiceHelper.queryOne(ENTITY_ASSISTANT, "id", filters);
            if (parentObj != null) {
                this.getModel().setValue(PARENT_ID, parentObj.getLong("id"));
            }
        }
    }

    /**
     * Builds the full name as the parent's full name, "!" and the name. For example, parent "A!B"
     * and name "C" give "A!B!C", and with no parent it is just "C". Under strategy "6", it also
     * moves the creating org to the parent's creating org when that id is non-zero.
     */
    private void parentPropertyChanged() {
        String parentLongName = "";
        DynamicObject parentObj = (DynamicObject) this.getModel().getValue(PARENT_ID);
        if (Objects.nonNull(parentObj)) {
            parentLongName = parentObj.getString("fullname");
            String strategy = (String) this.getModel().getValue("ctrlstrategy");
            Long createOrgId = AssistantUtils.getCreateOrgIdById((Long) parentObj.getPkValue());
            if ("6".equals(strategy) && createOrgId != 0L) {
                this.getView().getModel().setValue("createorg", createOrgId);
            }
        }
        // With a blank name the full name is left untouched, even though the parent changed.
        Object name = this.getModel().getValue("name");
        if (StringUtils.isNotBlank(name)) {
            this.getModel().setValue("fullname", StringUtils.isBlank(parentLongName) ? name : parentLongName + "!" + name);
        }
    }

    /**
     * Rebuilds the full name with the same parent-prefix rule as parentPropertyChanged, but never
     * touches the creating org.
     */
    private void namePropertyChanged() {
        String parentLongName = "";
        DynamicObject parentObj = (DynamicObject) this.getModel().getValue(PARENT_ID);
        Object name = this.getModel().getValue("name");
        if (parentObj != null) {
            parentLongName = parentObj.getString("fullname");
        }
        if (StringUtils.isNotBlank(name)) {
            this.getModel().setValue("fullname", StringUtils.isBlank(parentLongName) ? name : parentLongName + "!" + name);
        }
    }

    @Deprecated
    public void beforeCreateOrgF7Select(BeforeF7SelectEvent event) {
    }

    @Deprecated
    public void beforeGroupF7Select(BeforeF7SelectEvent event) {
    }

    /**
     * Restricts the parent lookup to items of the current group visible to a creating org. That
     * org is chosen as follows: the form's creating org if set; else the root org when there is no
     * group; else the top org of the group's control view; else the root org. Without a group, the
     * group id stays 0 and the list is filtered to group 0.
     */
    public void beforeParentF7Select(BeforeF7SelectEvent event) {
        ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
        param.setShowTitle(false);
        param.setCaption(ResManager.loadKDString("上级辅助资料", "AssistantdataDetailPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]));
        DynamicObject groupObj = (DynamicObject) this.getModel().getValue(GROUP_NUMBER);
        Long groupId = 0L;
        if (groupObj != null) {
            groupId = (Long) groupObj.getPkValue();
            param.setCustomParam("prop_assistant_type_id", groupId);
        }
        Object createOrg = this.getModel().getValue("createOrg");
        long createOrgId;
        if (Objects.nonNull(createOrg)) {
            createOrgId = (Long) ((DynamicObject) createOrg).getPkValue();
        } else if (groupObj == null) {
            createOrgId = OrgUnitServiceHelper.getRootOrgId();
        } else {
            // The top org is the structure entry in the group's control view whose parent id is 0.
            // If no such entry exists, the root org is used.
            long viewId = groupObj.getLong(CTRL_VIEW_ID);
            QFilter orgFilter = new QFilter("view.id", "=", viewId);
            orgFilter.and("parent.id", "=", 0L);
            DynamicObject orgStructure = QueryServiceHelper.queryOne(ORG_STRUCTURE_ENTITY, "org.id", new QFilter[] { orgFilter });
            createOrgId = orgStructure == null ? OrgUnitServiceHelper.getRootOrgId() : orgStructure.getLong("org.id");
        }
        // Combines the visibility filter with an explicit same-group condition and appends it to
        // the list's own filters.
        QFilter filter = AssistantDataServiceHelper.getAssistantDataFilter(groupId, createOrgId);
        filter.and(new QFilter(GROUP_NUMBER, "=", groupId));
        List<QFilter> filters = param.getListFilterParameter().getQFilters();
        filters.add(filter);
    }

    /**
     * Resolves references before rows are imported. Parent comes last because it depends on group
     * ids that parsingGroupId may have just written into the rows.
     */
    public void initImportData(InitImportDataEventArgs e) {
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        if (CollectionUtils.isEmpty(sourceDataList)) {
            return;
        }
        parsingCreateOrg(sourceDataList);
        parsingGroupId(sourceDataList);
        parsingParent(sourceDataList);
    }

    /**
     * Handles only rows whose creating org map lacks an id and resolves them against the org
     * entity.
     */
    private void parsingCreateOrg(List<Map<String, Object>> sourceDataList) {
        Map<String, List<BaseDataItem>> orgItemMap = parsingAttributes(sourceDataList, "bos_org", "createorg");
        if (!orgItemMap.isEmpty()) {
            backFillPropId(orgItemMap, "bos_org");
        }
    }

    /**
     * Resolves rows whose group map lacks an id against the group entity, in the same way as the
     * creating org.
     */
    private void parsingGroupId(List<Map<String, Object>> sourceDataList) {
        Map<String, List<BaseDataItem>> groupItemMap = parsingAttributes(sourceDataList, ENTITY_ASSISTANT_GROUP, GROUP_NUMBER);

        if (!groupItemMap.isEmpty()) {
            backFillPropId(groupItemMap, ENTITY_ASSISTANT_GROUP);
        }
    }

    /**
     * Sends one query for all items, ORing one "in" condition per import property, and maps each
     * property value to the set of matching ids. An item gets an id only when exactly one record
     * matches its value. For example, number "A01" matching ids 5 and 9 leaves the item
     * unresolved. Values from different properties share one map, so equal values under two
     * properties pool their ids.
     */
    private void backFillPropId(Map<String, List<BaseDataItem>> propItemMap, String entity) {
        QFilter filter = parsingFilter(propItemMap);
        Set<String> fields = new HashSet<>(propItemMap.keySet());
        fields.add("id");
        Map<Object, Set<Long>> prop2IdMap = new HashMap<>(16);
        // Try-with-resources closes the data set even if reading a row fails.
        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), entity, String.join(",", fields), new QFilter[] { filter })) {
            for (Row row : ds) {
                Long groupId = row.getLong("id");
                for (String importProp : propItemMap.keySet()) {
                    // Each row is indexed under the value of every requested property, not just
                    // the one an item asked for.
                    prop2IdMap.computeIfAbsent(row.get(importProp), k -> new HashSet<>(16)).add(groupId);
                }
            }
        }

        for (List<BaseDataItem> dataItems : propItemMap.values()) {
            for (BaseDataItem dataItem : dataItems) {
                Set<Long> dataIds = prop2IdMap.get(dataItem.importValue);
                if (null == dataIds || dataIds.size() != 1) {
                    continue;
                }
                dataItem.setId(dataIds.iterator().next());
            }
        }
    }

    /**
     * ORs together one "prop in values" condition per map entry. For example, {number: [A, B],
     * name: [X]} gives number in (A, B) or name in (X). An empty map yields null, which is why
     * callers check for emptiness first.
     */
    private QFilter parsingFilter(Map<String, List<BaseDataItem>> groupItemMap) {
        QFilter filter = null;
        for (Map.Entry<String, List<BaseDataItem>> entry : groupItemMap.entrySet()) {
            Set<Object> values = new HashSet<>(16);
            entry.getValue().forEach(e -> values.add(e.importValue));
            QFilter propFilter = new QFilter(entry.getKey(), "in", values);
            filter = null == filter ? propFilter : filter.or(propFilter);
        }
        return filter;
    }

    /**
     * Collects the reference maps under one field that still need resolving and groups them by the
     * property they identify by. Rows lacking the map, maps already holding an id, and items whose
     * value could not be read are left out.
     */
    private Map<String, List<BaseDataItem>> parsingAttributes(List<Map<String, Object>> sourceDataList, String entity, String prop) {
        Map<String, List<BaseDataItem>> propItemMap = new HashMap<>(16);
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        for (Map<String, Object> source : sourceDataList) {
            Map<String, Object> propInfo = (Map<String, Object>) source.get(prop);
            if (null == propInfo || propInfo.containsKey("id")) {
                continue;
            }
            BaseDataItem item = new BaseDataItem(propInfo);
            parsingAttributes(item, dt, propInfo);
            if (null != item.importValue) {
                propItemMap.computeIfAbsent(item.importProp, k -> new ArrayList<>(10)).add(item);
            }
        }
        return propItemMap;
    }


    /**
     * Finds parent items among the assistant data of the groups named in the rows. Results are
     * indexed as group id, then property value, then creating org id, then the set of item ids.
     * For groups whose strategy is "7", the parent must share the row's creating org and be unique
     * for it. For other groups, the first id found under any org is taken.
     */
    private void parsingParent(List<Map<String, Object>> sourceDataList) {
        Set<Long> groupIds = new HashSet<>(16);
        Map<String, List<BaseDataItem>> parentItemMap = getParentItem(sourceDataList, groupIds);
        if (parentItemMap.isEmpty()) {
            return;
        }

        QFilter[] filters = {parsingFilter(parentItemMap), new QFilter(GROUP_NUMBER, "in", groupIds) };
        Set<String> fields = new HashSet<>(parentItemMap.keySet());
        // Group strategy and creating org are fetched with each row so matches can be split by
        // org.
        fields.addAll(Arrays.asList("id", "group.id", "group.ctrlstrategy", "createorg"));

        Set<Long> privateStrategyGroups = new HashSet<>(16);
        // key: groupId   key: 字段值 value: key: orgId value: 对于 字段值 的父级资料 id集合
        Map<Long, Map<Object, Map<Long, Set<Long>>>> map = new HashMap<>(16);
        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), ENTITY_ASSISTANT, String.join(",", fields), filters)) {
            for (Row row : ds) {
                Long groupId = row.getLong("group.id");
                // Strategy "7" marks a group whose matches must also agree on creating org.
                boolean isPrivate = "7".equals(row.getString("group.ctrlstrategy"));
                if (isPrivate) {
                    privateStrategyGroups.add(groupId);
                }
                Map<Object, Map<Long, Set<Long>>> propValueMap = map.computeIfAbsent(groupId, k -> new HashMap<>(16));
                Long dataId = row.getLong("id");
                Long orgId = row.getLong("createorg");
                for (String importProp : parentItemMap.keySet()) {
                    Object importValue = row.get(importProp);
                    Map<Long, Set<Long>> org2DataMap = propValueMap.computeIfAbsent(importValue, k -> new HashMap<>(16));
                    org2DataMap.computeIfAbsent(orgId, k -> new HashSet<>(2)).add(dataId);
                }
            }
        }
        for (List<BaseDataItem> dataItems : parentItemMap.values()) {
            for (BaseDataItem dataItem : dataItems) {
                // Items whose group or value has no match keep their map unchanged.
                Map<Object, Map<Long, Set<Long>>> propValueMap = map.get(dataItem.groupId);
                if (CollectionUtils.isEmpty(propValueMap)) {
                    continue;
                }
                Map<Long, Set<Long>> org2DataMap = propValueMap.get(dataItem.importValue);
                if (CollectionUtils.isEmpty(org2DataMap)) {
                    continue;
                }
                if (privateStrategyGroups.contains(dataItem.groupId)) {
                    // For example, value "P1" found under org 10 with id 7 and under org 20 with
                    // id 8: a row with org 10 gets 7, and a row with no org id gets nothing.
                    Set<Long> dataIds = org2DataMap.get(dataItem.orgId);
                    if (null != dataIds && dataIds.size() == 1) {
                        dataItem.setId(dataIds.iterator().next());
                    }
                    continue;
                }
                // Ids are gathered from hash maps, so when several orgs match, which id comes
                // first follows the maps' iteration order.
                List<Long> dataIds = new ArrayList<>(10);
                org2DataMap.values().forEach(dataIds::addAll);
                if (dataIds.size() > 0) {
                    dataItem.setId(dataIds.get(0));
                }
            }
        }
    }

    /**
     * Builds parent items only for rows whose parent map lacks an id and whose group map has one.
     * It records each item's group id, and its creating org id when present. Every such group id
     * also goes into groupIds, which bounds the parent query.
     */
    private Map<String, List<BaseDataItem>> getParentItem(List<Map<String, Object>> sourceDataList, Set<Long> groupIds) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(ENTITY_ASSISTANT);
        Map<String, List<BaseDataItem>> parentItemMap = new HashMap<>(16);
        for (Map<String, Object> source : sourceDataList) {
            Map<String, Object> parentInfo = (Map<String, Object>) source.get(PARENT_ID);
            Map<String, Object> groupInfo = (Map<String, Object>) source.get(GROUP_NUMBER);
            boolean notNeedParsing = null == parentInfo || parentInfo.containsKey("id");
            boolean notExistGroup = null == groupInfo || !groupInfo.containsKey("id");
            if (notNeedParsing || notExistGroup) {
                continue;
            }
            BaseDataItem item = new BaseDataItem(parentInfo);
            Map<String, Object> orgInfo = (Map<String, Object>) source.get("createorg");
            if (null != orgInfo && orgInfo.containsKey("id")) {
                item.orgId = Long.valueOf(orgInfo.get("id").toString());
            }
            Object groupId = groupInfo.get("id");
            item.groupId = Long.valueOf(groupId.toString());
            groupIds.add(item.groupId);
            parsingAttributes(item, dt, parentInfo);
            if (null != item.importValue) {
                parentItemMap.computeIfAbsent(item.importProp, k -> new ArrayList<>(10)).add(item);
            }
        }
        return parentItemMap;
    }

    /**
     * Leaves the import value null, which drops the item, in several cases: when there is no
     * import property, when the entity does not define it, when the property has a blank alias, or
     * when the row's value is blank. A parse failure is logged and has the same effect.
     */
    private void parsingAttributes(BaseDataItem item, MainEntityType dt, Map<String, Object> propInfo) {
        if (StringUtils.isBlank(item.importProp)) {
            return;
        }

        DynamicProperty property = dt.getProperty(item.importProp);

        Object value = propInfo.get(item.importProp);
        if (null == property || StringUtils.isBlank(property.getAlias()) || StringUtils.isBlank(value)) {
            return;
        }
        try {
            item.importValue = getImportFieldValue(value, item.importProp, property);
        } catch (ParseException e) {
            LOGGER.error("解析对象值异常", e);
        }
    }

    /**
     * Converts an imported value to the form the queried rows return, so map lookups by value can
     * match. A multilingual map becomes its locale string, longs are parsed from text, times
     * become seconds, and datetimes are parsed with the property's format.
     */
    private Object getImportFieldValue(Object value, String field, DynamicProperty property) throws ParseException {
        if (property instanceof MuliLangTextProp) {
            if (value instanceof Map) {
                return LocaleString.fromMap((Map<String, String>) value).toString();
            }
            return value;
        }
        if (property instanceof LongProp && !(value instanceof Long)) {
            return Long.valueOf(value.toString());
        } else if (property instanceof DecimalProp && value instanceof String) {
            // Trailing zeros are stripped so that, for example, "12.500" becomes 12.5.
            return new BigDecimal(new BigDecimal(((String) value)).stripTrailingZeros().toPlainString());
        } else if (property instanceof TimeProp) {
            return TimeProp.timeToSecond(value.toString(), field);
        } else if (property instanceof DateTimeProp && !(value instanceof Date)) {
            return ((DateTimeProp) property).getDateFormat().parse(value.toString());
        }
        return value;
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        Object value = this.getModel().getValue(GROUP_NUMBER);
        if (null != value) {
            DynamicObject group = (DynamicObject) value;
            String strategy = group.getString("ctrlstrategy");
            this.getModel().setValue("ctrlstrategy", strategy);
        }
    }

    /**
     * One reference map from an import row. setId writes the resolved id straight into that map,
     * which is how the resolution reaches the imported data.
     */
    private static class BaseDataItem {
        private Long groupId;
        private Long orgId;
        private String number;
        private String name;
        private String importProp;
        private Object importValue;
        private Map<String, Object> dataMap;

        private BaseDataItem(Map<String, Object> dataMap) {
            this.name = (String) dataMap.get("name");
            this.number = (String) dataMap.get("number");
            this.dataMap = dataMap;
            setImportProp(dataMap);
        }

        private void setId(Long value) {
            this.dataMap.put("id", value);
        }

        /**
         * An explicit "importprop" entry wins; otherwise number is used, then name. With none of
         * these the property stays blank and the item is skipped.
         */
        private void setImportProp(Map<String, Object> dataMap) {
            importProp = (String) dataMap.get ("importprop");
            if (StringUtils.isNotBlank(importProp)) {
                return;
            }

            if (StringUtils.isNotBlank(number)) {
                importProp = "number";
            } else if (StringUtils.isNotBlank(name)) {
                importProp = "name";
            }
        }
    }
}
