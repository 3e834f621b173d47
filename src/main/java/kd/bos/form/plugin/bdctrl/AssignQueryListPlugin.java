/*
 * Drives a list page that shows which organizations one base-data record of a given entity is
 * assigned to, and lets the user cancel some of those assignments. On creation it gathers the
 * selectable record IDs, puts the first one into the basedata or materiel field, then computes the
 * assigned organization IDs and a map from each organization to the name of the organization that
 * assigned it. Both results go into the page cache. setFilter and the inner data provider read the
 * cached organization IDs and search terms to restrict the rows and the count. Changing the field
 * recomputes everything, and a successful cancel triggers a client callback that recomputes and
 * refreshes the list. Assignment data comes either from AssignQueryService or from a direct SQL
 * read of the usage-register table, depending on isNewModel.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedata.service.BaseDataQueryService;
import kd.bos.bd.ctsy.utils.CtsyDBUtils;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.service.AssignQueryService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.bdctrl.helper.BaseDataCommonServiceHelper;
import kd.bos.form.plugin.bdctrl.validator.BaseDataCancelAssignPreValidator;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.query.impl.CountQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 数据分配情况查询列表插件
 */
public class AssignQueryListPlugin extends AbstractListPlugin implements SearchEnterListener, SetFilterListener {

    private static final Log LOGGER = LogFactory.getLog(AssignQueryListPlugin.class);
    /**
     * Resource project passed to every ResManager.loadKDString call in this class.
     */
    private static final String SYSTEM_TYPE = "bos-bd-formplugin";

    /**
     * Entity used to resolve organization names when building the organization-to-assigning-name
     * map.
     */
    private static final String ENTITY_ASSIGN_ORG = "bd_assign_org";
    private static final String FIELD_ASSIGN_ORG_NAME = "assignorgname";
    private static final String BTN_CANCEL_ASSIGN = "btn_assign_cancel";
    private static final String PROP_BASE_DATA = "basedata";
    private static final String PROP_BD_MATERIEL = "materiel";
    /**
     * Page-cache key for the JSON list of record IDs the user may pick; written in
     * afterCreateNewData and read by the F7 filter.
     */
    private static final String KEY_SELECT_DATA_ID = "select_bd_ids";
    /**
     * Page-cache key for the JSON list of assigned organization IDs; setFilter turns it into an
     * "id in" filter on the list rows.
     */
    private static final String KEY_ASSIGN_ORG_ID = "assign_org_ids";
    /**
     * Page-cache key for the JSON map from use organization ID to the name shown as its assigning
     * organization.
     */
    private static final String KEY_BD_ASSIGN_MAP = "assign_org_map";
    /**
     * Page-cache keys for the search box's field names and the space-split search words, written
     * by search and read by getSearchFilter.
     */
    private static final String KEY_BD_SEARCH_FIELDS = "search_field";
    private static final String KEY_BD_SEARCH_VALUES = "search_value";

    /**
     * Name of the client callback scheduled after a successful cancel; clientCallBack matches it
     * to trigger the refresh.
     */
    private static final String CALL_BACK_CANCEL_ASSIGN_NAME = "call_back_cancel_assign_on_query";

    /**
     * Custom parameters the caller puts on the show parameter; useOrgId is parsed as a Long
     * wherever it is read, so it must hold a numeric value.
     */
    private static final String PARAM_USE_ORG_ID = "useOrgId";
    private static final String PARAM_QUERY_TYPE = "assign_query";
    private static final String PARAM_BD_ENTITY = "entityNumber";
    private static final String PARAM_BD_APP_ID = "appId";
    private static final String PARAM_ASSIGNED_DATA_ID = "asignedDatas";

    /**
     * Compared both with the fisassign column and with the record's ctrlstrategy value.
     */
    private static final String REG_IS_ASSIGN = "1";

    /**
     * Null until the first isNewModel call, then fixed for this plugin instance whatever entity
     * later calls pass.
     */
    private Boolean newModel = null;

    @Override
    public void initialize() {
        super.initialize();
        // The cancel button is handled in click; for material entities the materiel field is also
        // set to show values from the record's master.
        this.addClickListeners(BTN_CANCEL_ASSIGN);
        //物料字段显示主档的名称和编码
        BasedataEdit bd = this.getControl(PROP_BD_MATERIEL);
        String entity = (String) getView().getFormShowParameter().getCustomParam(PARAM_BD_ENTITY);
        if (BaseDataCommonServiceHelper.isMaterialInfo(entity) && bd != null) {
            // Replaces the displayed text with the master's name and the edit-search text with its
            // number; if the row or its master is missing, the default display stays.
            bd.addBasedataEditListener(evt -> {
                DynamicObject data = (DynamicObject) evt.getDataEntity();
                if (null == data) {
                    return;
                }
                DynamicObject material = data.getDynamicObject("masterid");
                if (null != material) {
                    evt.setDisplayProp(material.getString("name"));
                    evt.setEditSearchProp(material.getString("number"));
                }
            });
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The search box, the list filter and the custom data provider are all wired here so that
        // searching also changes the row count.
        Search search = this.getControl("search");
        if (null != search) {
            search.addEnterListener(this);
        }

        BillList billList = this.getControl("billlistap");
        if (null != billList) {
            billList.addSetFilterListener(this);
            billList.addCreateListDataProviderListener(args -> args.setListDataProvider(new AssignQueryListDataProvider()));
        }

        String entity = (String) getView().getFormShowParameter().getCustomParam(PARAM_BD_ENTITY);
        // Only the field that matches the entity type gets the F7 restriction.
        String key = BaseDataCommonServiceHelper.isMaterialInfo(entity) ? PROP_BD_MATERIEL : PROP_BASE_DATA;
        BasedataEdit bd = getControl(key);
        if (bd != null) {
            IPageCache pageCache = getPageCache();
            // Before the picker opens, passes the page's use organization to it and limits
            // candidates to the IDs cached under select_bd_ids by afterCreateNewData.
            bd.addBeforeF7SelectListener(event -> {
                Object orgParam = this.getView().getFormShowParameter().getCustomParam(PARAM_USE_ORG_ID);
                ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
                if (null != orgParam && null != parameter) {
                    parameter.setUseOrgId(Long.parseLong(orgParam.toString()));
                }
                String cacheValue = pageCache.getBigObject(KEY_SELECT_DATA_ID);
                List<?> dataIds = SerializationUtils.fromJsonStringToList(cacheValue, Long.class);
                event.addCustomQFilter(new QFilter("id", QCP.in, dataIds));
            });
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        // Without an entity parameter the page keeps its original entity type.
        String entity = (String) getView().getFormShowParameter().getCustomParam(PARAM_BD_ENTITY);
        if (StringUtils.isEmpty(entity)) {
            return;
        }
        MainEntityType baseType = EntityMetadataCache.getDataEntityType(entity);
        MainEntityType mainType;
        try {
            // The retyped copy is what setNewEntityType hands back, so both fields load records of
            // the target entity.
            mainType = (MainEntityType) args.getOriginalEntityType().clone();
        } catch (CloneNotSupportedException e) {
            //非正常业务不应出现的异常
            LOGGER.error("克隆实体异常", e);
            // Clone failure leaves the original type in place and only logs the error.
            return;
        }
        //重置基础资料字段复杂类型信息
        this.setEntityType(baseType, mainType, PROP_BASE_DATA);
        //物料字段
        this.setEntityType(baseType, mainType, PROP_BD_MATERIEL);
        args.setNewEntityType(mainType);
    }

    /**
     * 设置基础资料字段复杂类型信息
     *
     * @param baseType 基础资料实体信息
     * @param mainType 当前实体信息
     * @param key      字段key
     */
    private void setEntityType(MainEntityType baseType, MainEntityType mainType, String key) {
        //重置基础资料字段复杂类型信息
        BasedataProp baseProp = ((BasedataProp) mainType.findProperty(key));
        // Points the field at the target entity's type and name so its values resolve as records
        // of that entity.
        baseProp.setComplexType(baseType);
        baseProp.setBaseEntityId(baseType.getName());
        //重新生成基础资料引用实体ID字段
        DynamicSimpleProperty refIdProp = (DynamicSimpleProperty) mainType.findProperty(baseProp.getRefIdProp().getName());
        // The old reference-ID property is dropped and rebuilt from the retyped field, so the ID
        // property matches the new complex type.
        mainType.getProperties().remove(refIdProp);
        refIdProp = baseProp.createRefIDProp();
        // The rebuilt ID property must not act as the page entity's primary key.
        refIdProp.setPrimaryKey(false);
        // Without an alias the ID property is not mapped to a column; with one, it takes the
        // field's alias and table group so it is stored alongside the field.
        if (StringUtils.isEmpty(baseProp.getAlias())) {
            refIdProp.setDbIgnore(true);
        } else {
            refIdProp.setAlias(baseProp.getAlias());
            refIdProp.setTableGroup(baseProp.getTableGroup());
        }
        // Names the ID property after the field, e.g. "basedata_id", and links it to the field
        // both by name and by object.
        refIdProp.setName(baseProp.getName() + "_id");
        mainType.addProperty(refIdProp);
        baseProp.setRefIdPropName(baseProp.getName() + "_id");
        baseProp.setRefIdProp(refIdProp);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        Object orgParam = this.getView().getFormShowParameter().getCustomParam(PARAM_USE_ORG_ID);
        String entity = (String) getView().getFormShowParameter().getCustomParam(PARAM_BD_ENTITY);
        // Both the use organization and the entity parameters are needed; without either the page
        // stays empty.
        if (StringUtils.isEmpty(orgParam) || null == entity) {
            return;
        }

        BillList billList = this.getControl("billlistap");
        boolean isMaterialInfo = BaseDataCommonServiceHelper.isMaterialInfo(entity);
        // Only the field matching the entity type is visible, the other one is hidden.
        getView().setVisible(isMaterialInfo, PROP_BD_MATERIEL);
        getView().setVisible(!isMaterialInfo, PROP_BASE_DATA);
        String key = isMaterialInfo ? PROP_BD_MATERIEL : PROP_BASE_DATA;
        BasedataEdit bd = getControl(key);
        if (null == billList || bd == null) {
            return;
        }
        // Registers the filter and data provider on the list as registerListener does.
        billList.addSetFilterListener(this);
        billList.addCreateListDataProviderListener(args -> args.setListDataProvider(new AssignQueryListDataProvider()));

        Long currentOrgId = Long.valueOf(orgParam.toString());
        // Retypes the runtime field property too, so the value set below is read as a record of
        // the target entity.
        BasedataProp basedataProp = (BasedataProp) bd.getProperty();
        basedataProp.setBaseEntityId(entity);
        basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(entity));
        //设置基础资料标题
        this.setBaseDataCaption(entity, bd);

        //根据单据过滤可选择的基础资料数据ID，同时用于控制操作
        List<Long> dataIds = this.getEnableSelectDataIds(entity, currentOrgId);
        // Cached even when empty, so the F7 filter then receives an empty ID list and offers no
        // records.
        getPageCache().putBigObject(KEY_SELECT_DATA_ID, SerializationUtils.toJsonString(dataIds));
        // With no records the field stays empty and assign_org_ids stays unset, so setFilter shows
        // no organizations.
        if (CollectionUtils.isEmpty(dataIds)) {
            return;
        }

        // The first ID is preselected; for IDs [101, 205] the page opens on record 101.
        Long dataId = dataIds.get(0);
        this.getModel().setValue(key, dataId);

        //设置基础资料名称、使用组织信息
        this.setFormPageBaseDataInfo(dataId, entity, key);

        // The new-model path returns the organization IDs and reuses them to build the assign map;
        // the old path builds both in one call.
        if (this.isNewModel(entity)) {
            //新模式
            Set<Long> orgIds = this.initAssignOrgIdsOnNewModel(dataId, entity, currentOrgId);
            this.initBaseDataOrgInfo(entity, dataId, currentOrgId, orgIds, key);
        } else {
            this.intiBdAssignOrgAndAssignRel(entity, dataId, currentOrgId, key);
        }

        billList.clearSelection();
    }

    /**
     * 根据单据过滤可选择的基础资料数据ID，同时用于控制操作
     */
    private List<Long> getEnableSelectDataIds(String entity, Long currentOrgId) {
        //是否从分配页面打开分配情况查询
        boolean isFromAssignPage = Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam(PARAM_QUERY_TYPE));
        // Stays empty when the page comes from the assign page without the asignedDatas parameter.
        List<Long> dataIds = Collections.emptyList();
        if (isFromAssignPage) {
            String cacheDataId = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_ASSIGNED_DATA_ID);
            if (!StringUtils.isEmpty(cacheDataId)) {
                // On the assign page the IDs arrive as a JSON string of numbers.
                dataIds = SerializationUtils.fromJsonStringToList(cacheDataId, Long.class);
            }
        } else {
            // Otherwise the "ids" parameter holds the IDs; each is converted through toString, so
            // 123 and "123" both become 123L.
            List<Object> ids = (List<Object>) this.getView().getFormShowParameter().getCustomParam("ids");
            dataIds = new ArrayList<>(ids.size());
            for (Object id : ids) {
                dataIds.add(Long.valueOf(id.toString()));
            }
        }
        if (CollectionUtils.isEmpty(dataIds)) {
            //参数中无数据，从数据库查
            String appId = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_BD_APP_ID);
            // Falls back to a database query by entity, use organization and application when the
            // parameters yield no IDs.
            dataIds = new BaseDataQueryService().getBaseDataIdsFromDb(entity, currentOrgId, appId);
        }
        return dataIds;
    }

    /**
     * 设置基础资料标题
     *
     * @param entity 基础资料
     */
    private void setBaseDataCaption(String entity, BasedataEdit bd) {
        // Uses the entity form's caption as the field label; a null caption leaves the field's own
        // label.
        FormConfig formConfig = FormMetadataCache.getFormConfig(entity);
        LocaleString caption = formConfig.getCaption();
        if (null == caption) {
            return;
        }
        // Builds a new LocaleString from the current-locale text of the caption.
        LocaleString value = new LocaleString(caption.getLocaleValue());
        bd.setCaption(value);
    }

    /**
     * 设置基础资料名称、使用组织信息
     *
     * @param dataId 基础资料数据ID
     * @param entity 基础资料
     */
    private void setFormPageBaseDataInfo(Long dataId, String entity, String key) {
        // Prefers the record already loaded in the field and queries name, createorg and masterid
        // only when the field is empty.
        DynamicObject baseData = (DynamicObject) this.getModel().getValue(key);
        if (null == baseData) {
            QFilter[] filters = new QFilter[]{new QFilter("id", QCP.equals, dataId)};
            baseData = QueryServiceHelper.queryOne(entity, "name, createorg, masterid", filters);
        }
        if (null == baseData) {
            // An unknown ID clears both display fields.
            this.getModel().setValue("name", null);
            this.getModel().setValue("createorg", null);
            return;
        }

        if (BaseDataCommonServiceHelper.isMaterialInfo(entity)) {
            //物料的名称取自主档
            DynamicObject material = baseData.getDynamicObject("masterid");
            if (null == material) {
                this.getModel().setValue("name", null);
            } else {
                this.getModel().setValue("name", material.getString("name"));
            }
        } else {
            this.getModel().setValue("name", baseData.getString("name"));
        }

        // The creating organization is shown by name; a missing one clears the field.
        DynamicObject org = baseData.getDynamicObject("createorg");
        if (null == org) {
            this.getModel().setValue("createorg", null);
            return;
        }
        this.getModel().setValue("createorg", org.getString("name"));
    }


    /**
     * 新模式下初始化分配组织信息
     */
    private void initBaseDataOrgInfo(String entity, Long dataId, Long useOrgId, Set<Long> orgIds, String key) {
        // Loads only ctrlstrategy when the field is empty, since that is all this method reads
        // from the record.
        DynamicObject baseData = (DynamicObject) this.getModel().getValue(key);
        if (null == baseData) {
            QFilter[] filters = new QFilter[]{new QFilter("id", QCP.equals, dataId)};
            baseData = QueryServiceHelper.queryOne(entity, "ctrlstrategy", filters);
        }

        IPageCache pageCache = this.getPageCache();
        // The old map is removed first so a previous record's names do not linger when this method
        // returns early.
        pageCache.removeBigObject(KEY_BD_ASSIGN_MAP);
        if (null == baseData) {
            return;
        }

        String ctrlStrategy = baseData.getString("ctrlstrategy");
        // For strategy "2" every assigned organization is mapped to the current organization's
        // name.
        if ("2".equals(ctrlStrategy)) {
            this.initFreeDataAssignOrgInfo(useOrgId, orgIds);
            return;
        }

        //集团管控类型的基础资料才需要根据静态控制组织视图，查找直属上级组织
        if ("1".equals(ctrlStrategy)) {
            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
            // Without a control view the map stays removed.
            if (null == ctrlView) {
                return;
            }
            // For strategy "1" the name shown for each organization is that of its direct parent
            // in the control view; other strategies leave the map removed.
            Map<Long, String> assignOrgMap = this.getDirectSuperiorOrg((Long) ctrlView.getPkValue(), orgIds);
            pageCache.putBigObject(KEY_BD_ASSIGN_MAP, SerializationUtils.toJsonString(assignOrgMap));
        }
    }

    /**
     * 根据静态控制组织视图、组织IDs，查询直属上级组织
     *
     * @param viewId 静态视图ID
     * @param orgIds 组织IDs
     * @return key:orgId，value:上级名称
     */
    private Map<Long, String> getDirectSuperiorOrg(Long viewId, Collection<Long> orgIds) {
        // Loads the structure rows of the given view for the given organizations, reading only org
        // and parent.
        QFilter viewFilter = new QFilter("view", QCP.equals, viewId);
        QFilter orgFilter = new QFilter("org", QCP.in, orgIds);
        QFilter[] filters = new QFilter[]{viewFilter, orgFilter};
        String selectFields = "org,parent";
        Map<Object, DynamicObject> parentMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", selectFields, filters);
        if (CollectionUtils.isEmpty(parentMap)) {
            // No structure rows gives an empty map.
            return new HashMap(0);
        }

        Map<Long, String> orgParentMap = new HashMap(parentMap.size());
        // Rows without an organization or without a parent are skipped; e.g. rows 10→"Group" and
        // 11→no parent give {10: "Group"}.
        for (DynamicObject parent : parentMap.values()) {
            DynamicObject orgObj = parent.getDynamicObject("org");
            if (orgObj == null) {
                continue;
            }
            Long orgId = orgObj.getLong("id");
            DynamicObject parentOrgObj = parent.getDynamicObject("parent");
            //上级组织可能为空，这里做非空判断
            if (parentOrgObj != null) {
                orgParentMap.put(orgId, parentOrgObj.getString("name"));
            }
        }
        return orgParentMap;
    }

    /**
     * 过滤组织列表，仅显示已分配的组织
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // The event's filter list is changed in place, so added filters apply to the list query.
        List<QFilter> filters = e.getQFilters();

        //仅显示缓存中的已分配组织
        IPageCache pageCache = getPageCache();
        String orgCache = pageCache.getBigObject(KEY_ASSIGN_ORG_ID);
        if (StringUtils.isEmpty(orgCache)) {
            // With no cached organization IDs an "id in empty list" filter is added, so the list
            // shows no rows rather than every organization.
            filters.add(new QFilter("id", QCP.in, Collections.emptyList()));
        } else {
            List<?> dataIds = SerializationUtils.fromJsonStringToList(orgCache, Long.class);
            filters.add(new QFilter("id", QCP.in, dataIds));
        }

        //查询框的过滤
        QFilter searchFilter = this.getSearchFilter();
        if (null != searchFilter) {
            filters.add(searchFilter);
        }
    }

    private QFilter getSearchFilter() {
        IPageCache pageCache = getPageCache();
        String searchFieldCache = pageCache.getBigObject(KEY_BD_SEARCH_FIELDS);
        String searchValueCache = pageCache.getBigObject(KEY_BD_SEARCH_VALUES);
        // Either cache entry missing means no search is active.
        if (StringUtils.isEmpty(searchFieldCache) || StringUtils.isEmpty(searchValueCache)) {
            return null;
        }

        QFilter searchFilter = null;
        List<?> fieldNames = SerializationUtils.fromJsonStringToList(searchFieldCache, String.class);
        List<?> values = SerializationUtils.fromJsonStringToList(searchValueCache, String.class);
        // Combines each field's filter with OR; fields [number, name] and words [ab, cd] give
        // (number like %ab% or number like %cd%) or (name like %ab% or name like %cd%).
        for (Object fieldName : fieldNames) {
            if (null == searchFilter) {
                searchFilter = getSearchFilter(values, fieldName.toString());
            } else {
                searchFilter = searchFilter.or(getSearchFilter(values, fieldName.toString()));
            }
        }
        return searchFilter;
    }

    private QFilter getSearchFilter(List<?> values, String field) {
        // No words means no filter for this field.
        if (CollectionUtils.isEmpty(values)) {
            return null;
        }
        QFilter result = null;
        for (Object value : values) {
            // Empty words are skipped; they come from consecutive spaces in the search text.
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            // Each word matches as a substring through a like pattern with % on both sides.
            QFilter filter = new QFilter(field, "like", "%" + value + "%");
            if (null == result) {
                result = filter;
            } else {
                result = result.or(filter);
            }
        }
        return result;
    }

    /**
     * 缓存查询框数据
     */
    @Override
    public void search(SearchEnterEvent event) {
        BillList billList = this.getControl("billlistap");
        if (null == billList) {
            return;
        }

        List<String> fieldNames = event.getFieldNames();
        String text = event.getText();
        IPageCache pageCache = this.getView().getPageCache();
        // Old terms are removed first, so an empty or missing search leaves the list unfiltered by
        // text.
        pageCache.removeBigObject(KEY_BD_SEARCH_FIELDS);
        pageCache.removeBigObject(KEY_BD_SEARCH_VALUES);

        // No field names or no text just resets selection and reloads the list.
        if (CollectionUtils.isEmpty(fieldNames) || null == text) {
            billList.clearSelection();
            billList.refresh();
            return;
        }

        text = text.trim();
        if (StringUtils.isEmpty(text)) {
            billList.clearSelection();
            billList.refresh();
            return;
        }

        // Splits on single spaces; "a  b" gives ["a", "", "b"], and the empty piece is skipped
        // when filters are built.
        List<String> values = Arrays.stream(text.split(" ")).collect(Collectors.toList());
        pageCache.putBigObject(KEY_BD_SEARCH_FIELDS, SerializationUtils.toJsonString(fieldNames));
        pageCache.putBigObject(KEY_BD_SEARCH_VALUES, SerializationUtils.toJsonString(values));
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * 主页面选择基础资料变化，触发列表查询
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        // Only the two record fields trigger a requery.
        if (!(PROP_BASE_DATA.equals(property.getName()) || PROP_BD_MATERIEL.equals(property.getName()))) {
            return;
        }

        // Reads the first entry of the change set only.
        ChangeData change = e.getChangeSet()[0];
        DynamicObject newValue = (DynamicObject) change.getNewValue();
        Long dataId = null;
        if (null != newValue) {
            // A cleared field leaves dataId null, which also disables the cancel button below.
            dataId = (Long) newValue.getPkValue();
        }

        //未选择基础资料数据，取消分配按钮disable，反之亦然
        if (null == dataId) {
            this.getView().setEnable(false, BTN_CANCEL_ASSIGN);
        } else {
            this.getView().setEnable(true, BTN_CANCEL_ASSIGN);
        }

        Object orgParam = this.getView().getFormShowParameter().getCustomParam(PARAM_USE_ORG_ID);
        // The use organization must be numeric here; parsing a non-numeric value throws.
        Long useOrgId = Long.valueOf(orgParam.toString());
        String entity = (String) getView().getFormShowParameter().getCustomParam(PARAM_BD_ENTITY);
        String key = BaseDataCommonServiceHelper.isMaterialInfo(entity) ? PROP_BD_MATERIEL : PROP_BASE_DATA;
        // Recomputes the assigned organizations and the assign map for the newly selected record.
        if (this.isNewModel(entity)) {
            Set<Long> orgIds = this.initAssignOrgIdsOnNewModel(dataId, entity, useOrgId);
            this.initBaseDataOrgInfo(entity, dataId, useOrgId, orgIds, key);
        } else {
            intiBdAssignOrgAndAssignRel(entity, dataId, useOrgId, key);
        }

        //设置基础资料名称、使用组织信息
        this.setFormPageBaseDataInfo(dataId, entity, key);

        BillList billList = this.getControl("billlistap");
        // Returns to the first page, since the previous page index may not exist for the new
        // record's organizations.
        billList.getEntryState().setCurrentPageIndex(1);
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * 取消分配
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();

        // Only the cancel button is handled; other clicks go no further than the parent class.
        if (!BTN_CANCEL_ASSIGN.equals(control.getKey())) {
            return;
        }

        String entity = (String) getView().getFormShowParameter().getCustomParam(PARAM_BD_ENTITY);
        //跨租户管控时，取消分配不支持，提示语
        if (CtsyDBUtils.ctsyBaseDataUseOnly(entity)) {
            this.getView().showTipNotification(ResManager.loadKDString("开启了跨租户主数据域管控，当前操作不支持，请到集团租户执行。", "AssignQueryListPlugin_3", SYSTEM_TYPE));
            return;
        }

        String key = BaseDataCommonServiceHelper.isMaterialInfo(entity) ? PROP_BD_MATERIEL : PROP_BASE_DATA;
        // The record currently in the visible field is the one whose assignments are cancelled.
        DynamicObject baseData = (DynamicObject) getModel().getValue(key);

        executeCancelAssign(baseData, entity);
    }


    private void executeCancelAssign(DynamicObject baseData, String entity) {
        try {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();

            // One record is cancelled at a time; the set holds only its ID.
            Set<Long> dataIds = new HashSet<>(16);
            Long dataId = baseData.getLong("id");
            dataIds.add(dataId);
            Set<Long> orgIds = new HashSet<>(selectedRows.size());

            for (ListSelectedRow row : selectedRows) {
                // Each list row's primary key is an organization ID, because the list rows are
                // organizations filtered by the cached assigned IDs.
                Long orgId = Long.valueOf(row.getPrimaryKeyValue().toString());
                orgIds.add(orgId);
            }

            //取消分配前预校验
            Object orgParam = this.getView().getFormShowParameter().getCustomParam(PARAM_USE_ORG_ID);
            Long useOrgId = Long.valueOf(orgParam.toString());
            BaseDataCancelAssignPreValidator validate = new BaseDataCancelAssignPreValidator(this.getView(), entity, null);
            // A failed pre-validation ends the cancel without calling the service.
            if (!validate.preValidate(entity, useOrgId, dataIds, orgIds)) {
                return;
            }

            // Marks the following cancel as an interface operation for the control log.
            BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.INTERFACE_OP);
            List<CancelAssignResult> results = BaseDataServiceHelper.cancelAssign(entity, dataIds, orgIds);
            // The callback, which refreshes the list, is scheduled only when some result succeeded
            // with at least one organization.
            if (this.hasCancelSuccess(results)) {
                this.getView().addClientCallBack(CALL_BACK_CANCEL_ASSIGN_NAME);
            }

            // Keeps only the failed results; none left means a plain success notice.
            results.removeIf(CancelAssignResult::isSuccess);
            if (results.isEmpty()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "AssignQueryListPlugin_2", SYSTEM_TYPE));
                return;
            }

            //提示错误信息
            this.showCancelErrorNotice(results);
        } catch (Exception e) {
            // Any exception is logged and reported with a generic failure message.
            LOGGER.error("取消分配是失败", e);
            this.getView().showErrorNotification(ResManager.loadKDString("取消分配失败。", "AssignQueryListPlugin_1", SYSTEM_TYPE));
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        if (CALL_BACK_CANCEL_ASSIGN_NAME.equals(e.getName())) {
            String entity = (String) getView().getFormShowParameter().getCustomParam(PARAM_BD_ENTITY);
            String key = BaseDataCommonServiceHelper.isMaterialInfo(entity) ? PROP_BD_MATERIEL : PROP_BASE_DATA;
            DynamicObject baseData = (DynamicObject) getModel().getValue(key);
            // Reads the model flag from the service directly rather than through the cached field,
            // then recomputes and reloads the list for the current record.
            boolean isNewModel = BaseDataCommonService.isNewModel(entity);
            this.refresh(isNewModel, entity, (Long) baseData.getPkValue());
        }
    }

    /**
     * 提示错误，多个错误合并显示
     *
     * @param results 取消分配处理
     */
    private void showCancelErrorNotice(List<CancelAssignResult> results) {

        // One failure shows its own message as a notification.
        if (results.size() == 1) {
            this.getView().showErrorNotification(results.get(0).getErrorMsg());
            return;
        }

        StringBuilder errorMsgSbd = new StringBuilder();
        // Several failures are joined with CRLF; messages "A" and "B" give "A\r\nB\r\n", shown
        // under a generic failure title.
        results.forEach(result -> errorMsgSbd.append(result.getErrorMsg()).append("\r\n"));

        this.getView().showMessage(ResManager.loadKDString("取消分配失败。", "AssignQueryListPlugin_1", SYSTEM_TYPE),
                errorMsgSbd.toString(), MessageTypes.Default);
    }

    /**
     * 判断是否取消成功
     */
    private boolean hasCancelSuccess(List<CancelAssignResult> results) {
        for (CancelAssignResult result : results) {
            // True once any result is successful and names at least one organization.
            if (result.isSuccess() && !CollectionUtils.isEmpty(result.getOrgIds())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 重新初始化列表页面参数、刷新
     */
    private void refresh(boolean newModel, String entity, Long dataId) {
        Object orgParam = this.getView().getFormShowParameter().getCustomParam(PARAM_USE_ORG_ID);
        Long useOrgId = Long.valueOf(orgParam.toString());

        // In the new model only the organization IDs are recomputed; the old model rebuilds IDs
        // and the assign map together.
        if (newModel) {
            //新模式直接刷新查询结果
            this.initAssignOrgIdsOnNewModel(dataId, entity, useOrgId);
        } else {
            //老模式重新查询分配关系
            String key = BaseDataCommonServiceHelper.isMaterialInfo(entity) ? PROP_BD_MATERIEL : PROP_BASE_DATA;
            intiBdAssignOrgAndAssignRel(entity, dataId, useOrgId, key);
        }

        BillList billList = this.getControl("billlistap");
        // Registers the filter and provider again, then clears the selection and reloads.
        billList.addSetFilterListener(this);
        billList.addCreateListDataProviderListener(args -> args.setListDataProvider(new AssignQueryListDataProvider()));
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * 新模式下初始化查询结果ID
     */
    private Set<Long> initAssignOrgIdsOnNewModel(Long dataId, String entity, Long currentOrgId) {
        try {
            DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache(dataId, entity);
            AssignQueryService service = new AssignQueryService();
            // The keys of the returned map are the assigned organization IDs; they are cached for
            // setFilter and returned for building the assign map.
            Map<Long, List<Long>> assignData = service.assignQueryByData(entity, Collections.singletonList(dataId),
                    currentOrgId, baseData.getString("ctrlstrategy"));
            Set<Long> orgIds = assignData.keySet();
            this.getPageCache().putBigObject(KEY_ASSIGN_ORG_ID, SerializationUtils.toJsonString(orgIds));
            return orgIds;
        } catch (Exception ex) {
            // Any failure caches an empty set, so the list then shows no organizations.
            LOGGER.error("查询分配情况异常", ex);
            this.getPageCache().putBigObject(KEY_ASSIGN_ORG_ID, SerializationUtils.toJsonString(Collections.emptySet()));
            return Collections.emptySet();
        }
    }

    /**
     * 老模式下查询已分配组织ID
     */
    private void intiBdAssignOrgAndAssignRel(String entity, Long dataId, Long currentOrgId, String key) {
        //查询目前已经分配的组织IDs
        DynamicObject baseData = (DynamicObject) this.getModel().getValue(key);
        // Falls back to reading only ctrlstrategy when the field is empty.
        if (null == baseData) {
            QFilter[] filters = new QFilter[]{new QFilter("id", QCP.equals, dataId)};
            baseData = QueryServiceHelper.queryOne(entity, "ctrlstrategy", filters);
        }
        if (null == baseData) {
            // An unknown record caches an empty ID set and an empty map.
            this.getPageCache().putBigObject(KEY_ASSIGN_ORG_ID, SerializationUtils.toJsonString(Collections.emptySet()));
            this.getPageCache().putBigObject(KEY_BD_ASSIGN_MAP, SerializationUtils.toJsonString(Collections.emptyMap()));
            return;
        }
        String ctrlStrategy = baseData.getString("ctrlstrategy");
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        Set<Long> cuOrgIds = new HashSet<>(16);
        // For strategy "1" only, gathers every subordinate organization of the current
        // organization in the control view; other usage rows are ignored.
        if (null != ctrlView && REG_IS_ASSIGN.equals(ctrlStrategy)) {
            AssignQueryService service = new AssignQueryService();
            cuOrgIds.addAll(service.getAllCuSubordinateOrgIds((Long) ctrlView.getPkValue(), currentOrgId));
        }
        Map<Long, Long> assignRelMap = new HashMap<>(16);
        IDataEntityType dt = ORM.create().getDataEntityType(entity);
        // Reads the usage-register table named after the entity's alias plus "usereg", e.g.
        // "t_bd_x" becomes "t_bd_xusereg", for this record's rows.
        String selectSql = String.format("select fuseorgid,fassignorgid,fisassign from %susereg where fdataid  = %s;", dt.getAlias(), dataId);
        Set<Long> orgIds = (Set<Long>) DB.query(DBRoute.of(dt.getDBRouteKey()), selectSql, rs -> {
            Set<Long> result = new HashSet<>(16);
            Long useOrgId;
            while (rs.next()) {
                useOrgId = rs.getLong("fuseorgid");
                String assign = rs.getString("fisassign");
                //自由状态，只需要返回已分配的使用组织
                if ("2".equals(ctrlStrategy) && REG_IS_ASSIGN.equals(assign)) {
                    result.add(useOrgId);
                    continue;
                }
                //集团管控，需要是本级或者下级组织
                if ("1".equals(ctrlStrategy) && cuOrgIds.contains(useOrgId)) {
                    result.add(useOrgId);
                    // Records which organization assigned each kept row; a later row for the same
                    // use organization replaces an earlier one.
                    assignRelMap.put(useOrgId, rs.getLong("fassignorgid"));
                }
            }
            return result;
        });
        this.getPageCache().putBigObject(KEY_ASSIGN_ORG_ID, SerializationUtils.toJsonString(orgIds));
        // No assigned organizations means an empty map and no name lookup.
        if (orgIds.isEmpty()) {
            this.getPageCache().putBigObject(KEY_BD_ASSIGN_MAP, SerializationUtils.toJsonString(Collections.emptyMap()));
            return;
        }
        //自由状态直接返回使用组织，无需查询具体分配组织
        if ("2".equals(ctrlStrategy)) {
            this.initFreeDataAssignOrgInfo(currentOrgId, orgIds);
            return;
        }
        // Strategy "1" resolves the assigning organization names from the collected relations.
        this.initCuAssignDataAssignOrgInfo(entity, assignRelMap);
    }

    /**
     * 集团管控状态下，查询分配组织
     *
     * @param assignRelMap 分配关系
     */
    private void initCuAssignDataAssignOrgInfo(String entity, Map<Long, Long> assignRelMap) {
        // Loads names for every assigning organization ID in the relations.
        QFilter[] filters = new QFilter[]{new QFilter("id", QCP.in, assignRelMap.values())};
        Map<Object, DynamicObject> dynamicObjMap = BusinessDataServiceHelper.loadFromCache(ENTITY_ASSIGN_ORG, "name", filters);
        Map<Long, String> orgId2NameMap = new HashMap(dynamicObjMap.size());
        dynamicObjMap.forEach((orgId, org) -> orgId2NameMap.put((Long) orgId, org.getString("name")));

        List<Long> needQueryParentOrgIds = new ArrayList<>(assignRelMap.size());
        Map<Long, String> result = new HashMap<>(assignRelMap.size());
        // Use organizations whose assigning organization has no loaded name are collected for a
        // parent lookup; e.g. {10→3, 11→7} with only 3 named "HQ" gives 10:"HQ" and queries 11.
        for (Map.Entry<Long, Long> entry : assignRelMap.entrySet()) {
            String orgName = orgId2NameMap.get(entry.getValue());
            if (null != orgName) {
                result.put(entry.getKey(), orgName);
                continue;
            }
            needQueryParentOrgIds.add(entry.getKey());
        }
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        // Parent names fill in only when a control view exists; otherwise those organizations have
        // no entry.
        if (!needQueryParentOrgIds.isEmpty() && null != ctrlView) {
            result.putAll(this.getDirectSuperiorOrg((Long) ctrlView.getPkValue(), needQueryParentOrgIds));
        }

        this.getView().getPageCache().putBigObject(KEY_BD_ASSIGN_MAP, SerializationUtils.toJsonString(result));
    }

    /**
     * 自由状态下，已分配的组织就是使用组织
     *
     * @param currentOrgId 当前组织ID
     * @param orgIds       已分配的使用组织IDs
     */
    private void initFreeDataAssignOrgInfo(Long currentOrgId, Set<Long> orgIds) {
        // No organizations leaves the cached map untouched.
        if (orgIds.isEmpty()) {
            return;
        }
        QFilter[] filters = new QFilter[]{new QFilter("id", QCP.equals, currentOrgId)};
        // Every assigned organization shows the current organization's name; if that organization
        // is not found, an empty map is cached.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_ASSIGN_ORG, "name", filters);
        Map<Long, String> assignOrgMap = new HashMap(16);
        if (null == org) {
            this.getPageCache().putBigObject(KEY_BD_ASSIGN_MAP, SerializationUtils.toJsonString(assignOrgMap));
            return;
        }
        String orgName = org.getString("name");
        orgIds.forEach(orgId -> assignOrgMap.put(orgId, orgName));
        this.getPageCache().putBigObject(KEY_BD_ASSIGN_MAP, SerializationUtils.toJsonString(assignOrgMap));
    }

    private boolean isNewModel(String entity) {
        // Asks the service once and reuses the answer on later calls.
        if (null == newModel) {
            newModel = BaseDataCommonService.isNewModel(entity);
        }
        return newModel;
    }


    /**
     * 计数时附加查询框的过滤
     */
    class AssignQueryListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Data loading is left to the parent provider unchanged.
            return super.getData(start, limit);
        }

        @Override
        public int getRealCount() {
            QueryBuilder queryBuilder = this.getQueryBuilder();
            QFilter searchFilter = AssignQueryListPlugin.this.getSearchFilter();

            // Copies the builder's filters, appends the search filter when one exists, writes them
            // back, and counts; without a search the builder is counted as is.
            List<QFilter> filters = new ArrayList<>(Arrays.asList(queryBuilder.getFilters()));
            if (null != searchFilter) {
                filters.add(searchFilter);
                queryBuilder.setFilters(filters.toArray(new QFilter[0]));
            }
            return CountQuery.getCount(queryBuilder);
        }

    }

}
