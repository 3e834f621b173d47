/*
 * Adds a required use-organization filter to a mobile base-data list and keeps the list query in
 * line with it. mobFilterSortInit adds an enum filter column whose default is drawn from the
 * organizations the user may query, and it caches the default custom filter as JSON under
 * customfilter. mobFilterSortSearchClick re-caches the user's custom filters and records the
 * chosen organization under createOrg and verifyOrg. setFilter reads that JSON back, replaces any
 * useorg.id filter with a base-data filter for the chosen organization, and appends the user's
 * data-permission rule. The F7 picker for the organization field is limited to control-unit
 * organizations in the entity's control view.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.provider.BaseDataListProvider;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.events.MobFilterSortInitArgs;
import kd.bos.form.events.MobFilterSortSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.license.api.ILicenseService;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BaseDataMobListPlugin extends AbstractMobListPlugin {

    /**
     * Set by initialize from the license service. When true, mobFilterSortInit and setFilter both
     * return early without adding any organization column or filter.
     */
    boolean isSingleOrgManageMode = false;//单组织管控模式
    private static final int ORG_MANAGE_MODE_SINGLE = 1;


    /**
     * Field name of the organization column added in mobFilterSortInit. When custom filters are
     * scanned, it is matched together with USEORG_FILEID.
     */
    private static final String USEORG_FILEDNAME = "useorg.name";
    private static final String USEORG_FILEID = "useorg.id";
    private static final String PRO_CREATEORG = "createOrg";
    private static final String VERIFYORG = "verifyOrg";
    private static final String SYSTEM_TYPE = "bos-bd-formplugin";
    private static final String USEORG = "useorg";
    private static final String VIEWID = "view.id";
    private static final String ISCTRLUNIT = "isctrlunit";
    private static final String CUSTOM_FILTER = "customfilter";
    private static final String FIELDNAME = "FieldName";
    private static final String VALUE = "Value";
    private static final String ORGVIEWSCHEMENUMBER = "orgViewSchemeNumber";
    /**
     * Permission item passed to every permission lookup in this class, so the organization lists
     * and the data rule all rest on the same right.
     */
    private static final String QUERY_PERM ="47150e89000000ac";
    private static final String ORG_ENTITY = "bos_org";
    private static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure";

    /**
     * Loaded by getAllUseOrg on the first mobFilterSortInit call that reaches it, then reused by
     * later calls on the same plugin instance.
     */
    private DynamicObjectCollection allUseOrg = null;
    /**
     * Holds the values from the last search click, or the defaults built in mobFilterSortInit.
     * While it is null, mobFilterSortInit builds those defaults.
     */
    private Map<String, List<Map<String, List<Object>>>> filterValues = null;
    private List<Map<String, List<Object>>> customfilter = null;
    /**
     * Filter built by setFilterAppend. It is not cleared between setFilter calls, so a call that
     * finds no organization entry adds the value left from an earlier call.
     */
    private QFilter qfilter;

    private static final String ORG_ID = "org.id";//业务组织id
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
    }
    public void initialize(){
        //判断是否需要管控组织
        ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
        // In single-organization mode the login organization is stored as a string under both
        // createOrg and verifyOrg.
        isSingleOrgManageMode = licenseService.isSingleOrgManageMode();
        if (isSingleOrgManageMode) {
            Long orgId = RequestContext.get().getOrgId();
            this.getPageCache().put(PRO_CREATEORG, String.valueOf(orgId));
            this.getPageCache().put(VERIFYORG, String.valueOf(orgId));
        }
    }

    /**
     * Applies only when the picker is for useorg.id. The picker is narrowed to organizations in
     * the entity's control view that are control units, and to the permitted ones when the user
     * lacks all-organization permission.
     */
    @Override
    public void mobFilterSortBeforeF7Select(BeforeFilterF7SelectEvent args) {

        //控制业务组织只能显示具有查询权限的组织
        if(USEORG_FILEID.equals(args.getFieldName())){
            long userId = RequestContext.get().getCurrUserId();
            String appid = getAppId();
            // A null result leaves the picker with only the filters that super adds.
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appid, getEntityNumber(), QUERY_PERM);
            if(null == result){
                return;
            }
            //有查询权限的业务组织
            QFilter idsFilter = new QFilter("org", "in",result.getHasPermOrgs());
            List<QFilter> filterList = new ArrayList<>();
            //控制业务组织只能显示当前视图下的业务组织、虚拟组织
            String entityType = ((AbstractListView)this.getView()).getEntityTypeId();
            DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityType);
           	List<Long> viewOrgIds = new ArrayList<Long>();
    	  	QFilter[] qfilters = null;
            String view = "";
            // Without a control view the fixed view id 16 is used. Otherwise the view's id is
            // used, and its number is passed to the picker as a custom parameter.
            if (null == ctrlview){
                view = "16";
            } else {
                view = ctrlview.getString("id");
                args.getCustomParams().put(ORGVIEWSCHEMENUMBER,ctrlview.getString("number"));
            }
            QFilter viewFilter = new QFilter(VIEWID, "=", Long.valueOf(view));
            //是否控制单元条件
            QFilter ctrlUnitFilter = new QFilter(ISCTRLUNIT,"=",true);
            // Users who hold all-organization permission skip the permitted-id filter.
            if (result.hasAllOrgPerm()){
                qfilters = new QFilter[]{ viewFilter,ctrlUnitFilter};
            }else{
                qfilters = new QFilter[]{ viewFilter,ctrlUnitFilter,idsFilter};
            }
            ORM orm = ORM.create();
            // Reads org.id from each matching structure row. The try-with-resources block closes
            // the DataSet even when iteration fails.
            try (DataSet ds = orm.queryDataSet(BaseDataListPlugin.class.getName(),
                                               ENTITYID_ORG_STRUCTURE, "org.id", qfilters)) {
                Iterator<Row> iter = ds.iterator();
                while (iter.hasNext()) {
                    Row row = iter.next();
                    // Rows without an organization are skipped so that no null id reaches the id
                    // list.
                    if (row.getLong(ORG_ID) == null){
                        continue;
                    }
                    // One organization can appear in several rows. For example, rows 101, 102, 101
                    // give [101, 102].
                    if(!viewOrgIds.contains(row.getLong(ORG_ID))){
                        viewOrgIds.add(row.getLong(ORG_ID));
                    }
                }
            }
            // The final picker restriction is on bos_org ids, taken from the structure rows that
            // passed the view, control-unit and permission filters.
            idsFilter = new QFilter("id", "in", viewOrgIds);
            filterList.add(idsFilter);
            IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityType);
            if (baseDataCtrlPlugin != null) {
                QFilter extendOrgQfilter = baseDataCtrlPlugin.getExtendOrgQFilter();
                if (extendOrgQfilter != null) {
                    filterList.add(extendOrgQfilter);
                    // An extension filter from the entity's control plugin is applied straight to
                    // the picker as well.
                    args.getQfilters().add(extendOrgQfilter);
                }
            }
            args.addCustomQFilter(idsFilter);
        }
        // Super runs last, so the base logic sees the filters added above.
        super.mobFilterSortBeforeF7Select(args);
    }
    /**
     * The custom filters are serialized before the organization entry is removed from the live
     * list. The cached JSON therefore still holds the organization that setFilter reads, while the
     * list passed to super does not.
     */
    @Override
    public void mobFilterSortSearchClick(MobFilterSortSearchClickArgs args) {
        //当用户输入筛选条件后再次对页面进行缓存，若未修改默认筛选条件，则使用默认的筛选条件且删除默认筛选条件
        this.filterValues = args.getSearchClickEvent().getFilterValues();
        String orgId = null;
        List<Map<String, List<Object>>> customFiterList = this.filterValues.get(CUSTOM_FILTER);
        // With no custom-filter group, nothing is cached and super is not called.
        if (customFiterList == null){
            return;
        }
        String customfilterSer  = SerializationUtils.toJsonString(customFiterList);
        this.getPageCache().remove(CUSTOM_FILTER);
        this.getPageCache().put(CUSTOM_FILTER, customfilterSer);
        Iterator<Map<String, List<Object>>> iterator = customFiterList.iterator();
        while (iterator.hasNext()) {
            Map<String, List<Object>> customFiter = iterator.next();
            List<Object> fieldNames = customFiter.get(FIELDNAME);
            if (fieldNames == null || fieldNames.size() == 0) {
                continue;
            }
            // Only the first FieldName value is compared. Both the name and the id form of the
            // organization field count as a match.
            if (!USEORG_FILEDNAME.equals(fieldNames.get(0)) && !USEORG_FILEID.equals(fieldNames.get(0))) {
                continue;
            }
            List<Object> orgIds = customFiter.get(VALUE);
            if (orgIds == null || orgIds.size() == 0) {
                continue;
            }
            // Only the first value is kept. For example, Value [100001, 100002] gives "100001".
            orgId = String.valueOf(orgIds.get(0));
            // Removing the entry here means the base search logic does not receive it. The
            // organization is applied in setFilter from the cached JSON instead.
            iterator.remove();
            this.getPageCache().put(PRO_CREATEORG, String.valueOf(orgId));
            this.getPageCache().put(VERIFYORG, String.valueOf(orgId));
            // Only the first matching organization entry is handled.
            break;
        }
        super.mobFilterSortSearchClick(args);
    }

    /**
     * Rebuilds the organization and permission filters from the cached custom filters each time
     * the list query is prepared.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // In single-organization mode super.setFilter is not called either.
        if (isSingleOrgManageMode){
            return;
        }
        //移动端select和multiselect类型返回的过滤参数值
        String customFilterSer = this.getPageCache().get(CUSTOM_FILTER);
        // Before any init or search click has cached filters, the method returns without calling
        // super.
        if (customFilterSer == null){
            return;
        }
        boolean isNewModel = BaseDataCommonService.isNewModel(this.getEntityNumber());
        boolean isBaseDataListProvider = isBaseDataListProvider(e);

        List<Long> orgIds = new ArrayList<>(1);
        // The JSON comes back as plain maps and lists. For that reason setFilterAppend accepts a
        // first value of either Long or String.
        this.customfilter = SerializationUtils.fromJsonString(customFilterSer, ArrayList.class);
        /**
         * 若用户设置了使用组织过滤条件，则将其值设置到provider上
         */
        for (Map<String, List<Object>> customFilter : this.customfilter) {
            List<Object> fieldNames = customFilter.get(FIELDNAME);
            if (CollectionUtils.isEmpty(fieldNames)){
                continue;
            }
            boolean includeUseOrgId = USEORG_FILEDNAME.equals(fieldNames.get(0))
                    || USEORG_FILEID.equals(fieldNames.get(0));
            // The loop stops at the first organization entry. In the old model, and in the new
            // model without a BaseDataListProvider, only the qfilter and orgIds are built. The new
            // model with that provider also passes the organization to the provider.
            if (!isNewModel && includeUseOrgId) {
                //旧模型，设置默认选择使用组织/过滤条件为使用组织
                setFilterAppend(customFilter, orgIds);
                break;
            }
            if (!isBaseDataListProvider && isNewModel && includeUseOrgId) {
                //新模型默认过滤类型
                setFilterAppend(customFilter, orgIds);
                break;
            }
            if(isNewModel && includeUseOrgId) {
                //新模型类型
                setFilterAppend(customFilter, orgIds);
                List<Object> orgFilterIds = customFilter.get(VALUE);
                if (CollectionUtils.isEmpty(orgFilterIds)) {
                    break;
                }
                Object orgId = orgFilterIds.get(0);
                // A numeric string such as "100001" becomes 100001L. A non-numeric string would
                // throw NumberFormatException.
                if (StringUtils.isNotBlank(orgId)) {
                    setProviderOrgId(Long.valueOf(orgId.toString()));
                }
                break;
            }
        }
        List<QFilter> filters = e.getQFilters();
        // 处理设置过滤条件时，存在旧的过滤条件位于filters中
        filters.removeIf(filter -> filter.getProperty().equals(USEORG_FILEID));
        // 替换过滤条件时，使用新的过滤条件
        if (qfilter !=null) {
            filters.add(qfilter);
            e.setQFilters(filters);
        }
        long userId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);// 权限服务
        // orgIds holds at most one id, added by setFilterAppend. It is empty when no valid
        // organization was chosen.
        QFilter dataPermissionFilter = permissionService.getDataRuleWithoutDim(userId, appId, this.getEntityNumber(), QUERY_PERM, orgIds);
        if (dataPermissionFilter != null) {
            filters.add(dataPermissionFilter);
        }
        // Super runs after the organization and permission filters are in place.
        super.setFilter(e);
    }
    /**
     * 判断当前列表数据是否使用BaseDataListProvider提供
     * @param e
     * @return
     */
    private boolean isBaseDataListProvider(SetFilterEvent e) {
        // The event source must be a BillList, or the cast throws.
        BillList billList = (BillList) e.getSource();
        if (null == billList){
            return false;
        }
        IListModel listModel = billList.getListModel();
        if (null == listModel){
            return false;
        }
        IListDataProvider provider = listModel.getProvider();
        return provider instanceof BaseDataListProvider;
    }

    /**
     * 设置默认过滤值
     * @param customFiter
     * @param orgIds
     */
    private void setFilterAppend(Map<String, List<Object>> customFiter, List<Long> orgIds) {
        List<Object> orgFilterIds = customFiter.get(VALUE);
        if (orgFilterIds == null || orgFilterIds.size() == 0) {
            this.qfilter = new QFilter("id", "=", -1L);
        } else if (orgFilterIds.get(0) == null || StringUtils.isBlank(orgFilterIds.get(0))) {
            this.qfilter = new QFilter("id", "=", -1L);
        } else if (orgFilterIds.get(0) != null && orgFilterIds.get(0) instanceof Long) {
            this.qfilter = BaseDataServiceHelper.getBaseDataFilter(getEntityNumber(),(Long) orgFilterIds.get(0));
            orgIds.add((Long) orgFilterIds.get(0));
        } else if (orgFilterIds.get(0) != null && orgFilterIds.get(0) instanceof String){
            this.qfilter = BaseDataServiceHelper.getBaseDataFilter(getEntityNumber(),Long.valueOf((String) orgFilterIds.get(0)));
            orgIds.add(Long.valueOf((String) orgFilterIds.get(0)));
        }
    }

    @Override
    public void mobFilterSortInit(MobFilterSortInitArgs args){
        // Super runs first, so the event already holds the base filter columns.
        super.mobFilterSortInit(args);

        if (isSingleOrgManageMode){
            return;
        }

        // This list is the event's own collection of columns. It is used below for the contains
        // check and for building the defaults.
        List<FilterColumn> filterColumnList = args.getMobFilterSortInitEvent().getFilterColumns();

        LocaleString orgPropertyName = this.getBizOrgName();

        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        // Lookup lists get no organization column.
        if(listShowParameter.isLookUp()){
            return;
        }
        String entityType =((AbstractListView)this.getView()).getEntityTypeId();
        // An existing column for the organization field is reused. Otherwise a new column is built
        // that is mandatory and marked as an entity field.
        FilterColumn orgColumn = args.getMobFilterSortInitEvent().getFilterColumn(USEORG_FILEDNAME);
        if(orgColumn == null) {
            orgColumn = new CommonFilterColumn();
            orgColumn.setCaption(orgPropertyName);
            orgColumn.setFieldName(USEORG_FILEDNAME);
            ((CommonFilterColumn)orgColumn).setMustInput(true);
            orgColumn.setEntityField(true);
        }
        //新模型添加必录,已经添加不再处理;
        if(filterColumnList.contains(orgColumn)) {
            return;
        }
        if ( allUseOrg == null){
            allUseOrg = getAllUseOrg(entityType);
        }
        String defaultOrg = getDefaultUseOrg(allUseOrg);
        orgColumn.setType("enum");
        // An organization already held in the page cache wins over the computed default. It may
        // have been put there by initialize, a search click or an earlier init.
        String createOrg = this.getPageCache().get(PRO_CREATEORG);
        if(StringUtils.isBlank(createOrg)) {
            orgColumn.setDefaultValue(defaultOrg);
        } else {
            orgColumn.setDefaultValue(createOrg);
        }
        args.getMobFilterSortInitEvent().addFilterColumn(orgColumn);

        //缓存默认过滤条件
        if ( this.filterValues == null ){
            this.filterValues = new HashMap<>();
            this.filterValues.put("fastfilter", new ArrayList<>());
            this.filterValues.put(CUSTOM_FILTER, new ArrayList<>());
            for(FilterColumn filterColumn : filterColumnList){
                Map<String, List<Object>>  customFiter = new HashMap<>();
                List<Object> fieldName = new ArrayList<>();
                fieldName.add(filterColumn.getFieldName());
                customFiter.put(FIELDNAME, fieldName);

                // For the organization column, the chosen organization becomes the filter value
                // and is also written under both page-cache keys.
                if(USEORG_FILEDNAME.equals(filterColumn.getFieldName())){
                    List<Object> value = new ArrayList<>();
                    if(StringUtils.isBlank(createOrg)) {
                        value.add(defaultOrg);
                        this.getPageCache().put(PRO_CREATEORG, defaultOrg);
                        this.getPageCache().put(VERIFYORG, defaultOrg);
                    } else {
                        value.add(createOrg);
                        this.getPageCache().put(PRO_CREATEORG, createOrg);
                        this.getPageCache().put(VERIFYORG, createOrg);
                    }
                    customFiter.put(VALUE, value);
                } else {
                    // Other columns are kept only when they have default values. Columns without a
                    // value are left out at the next check.
                    if (filterColumn.getDefaultValues()!=null && filterColumn.getDefaultValues().size() > 0) {
                        customFiter.put(VALUE, filterColumn.getDefaultValues());
                    }
                }
                if (customFiter.get(VALUE) != null) {
                    this.filterValues.get(CUSTOM_FILTER).add(customFiter);
                }
            }
            this.customfilter = this.filterValues.get(CUSTOM_FILTER);
            // The JSON is cached so that setFilter can rebuild the organization filter on the
            // first query.
            String customfilterSer = SerializationUtils.toJsonString(this.customfilter);
            this.getPageCache().put(CUSTOM_FILTER, customfilterSer);
        }
    }

    /**
     * 获取当前业务实体对应的使用组织字段名称
     * @return
     */
    private LocaleString getBizOrgName(){
        LocaleString orgPropertyName = null;
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        if(listShowParameter.isLookUp()){
            // Lookup lists always get the fixed localized label.
            return new LocaleString(ResManager.loadKDString("业务组织","BaseDataMobListPlugin_0", SYSTEM_TYPE, new Object[0]));
        }
       String entityType =((AbstractListView)this.getView()).getEntityTypeId();
       // The view's entity type id is mapped through the form config to the data entity id.
       entityType = FormMetadataCache.getFormConfig(entityType).getEntityTypeId();
       if(!StringUtils.isEmpty(entityType)) {
           BasedataProp orgProp = null;
           DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityType);
           // The useorg property is cast to BasedataProp, so a property of another type there
           // would throw ClassCastException.
           orgProp = (BasedataProp) dt.getProperties().get(USEORG);
           if(orgProp != null) {
               orgPropertyName = orgProp.getDisplayName();
           }
       }
        // Falls back to the localized default label when there is no entity id or no useorg
        // property.
        if (orgPropertyName == null){
            orgPropertyName = new LocaleString(ResManager.loadKDString("业务组织","BaseDataMobListPlugin_0",
                        SYSTEM_TYPE, new Object[0]));
        }
        return orgPropertyName;
    }

    /**
     * Returns an empty collection when the permission lookup gives null, which leaves
     * getDefaultUseOrg with a null default.
     */
    private DynamicObjectCollection getAllUseOrg(String entityType){
        long userId = RequestContext.get().getCurrUserId();
        String appid = getAppId();
        String entityNumber = getEntityNumber();
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appid, entityNumber, QUERY_PERM);
        if (result == null) {
            return new DynamicObjectCollection();
        }
        return getAllUseOrg(entityType, entityNumber, result);
    }

    /**
     * 1.排序字段：对视图下的业务组织、虚拟组织按照组织的id升序排序
     * 2.过滤条件：根据业务组织自定义标志（是否业务组织，是否库存组织... ）、视图下是否控制单元、是否在权限中配置了组织
     *
     * @param entityType entityType
     * @param entityNumber entityNumber
     * @param result {@link HasPermOrgResult}
     * @return {@link DynamicObjectCollection}
     */
    private DynamicObjectCollection getAllUseOrg(String entityType, String entityNumber, HasPermOrgResult result) {
        String useOrgFunc = BaseDataServiceHelper.getUseOrgFunc(entityNumber);
        QFilter[] filters = null;
        //有查询权限的业务组织
        QFilter idsFilter = new QFilter("org", "in",result.getHasPermOrgs());
        List<QFilter> filterList = new ArrayList<>();
        //自定义业务组织标识
        if (!StringUtils.isEmpty(useOrgFunc)){
            String orgFuncPro = OrgServiceHelper.getOrgBizPro(useOrgFunc);
            if (StringUtils.isNotEmpty(orgFuncPro)){
                QFilter orgFuncFilter = new QFilter(orgFuncPro, "=",true);
                filterList.add(orgFuncFilter);
            }
        }
        //控制业务组织只能显示当前视图下的业务组织、虚拟组织
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityType);
        List<Long> viewOrgIds = new ArrayList<Long>();
        Long view = Long.valueOf(0);
        // Uses the same fallback as the picker: view 16 when the entity has no control view.
        if (null == ctrlview){
            view = Long.valueOf(16);
        }else{
            view = ctrlview.getLong("id");
        }
        QFilter viewFilter = new QFilter(VIEWID, "=", view);
        //是否控制单元条件
        QFilter ctrlUnitFilter = new QFilter(ISCTRLUNIT,"=",true);
        // Unlike the picker query, this one also keeps only enabled structure rows.
        QFilter enableFilter = new QFilter("enable", "=", true);
        QFilter[] qfilters = null;
        if (result.hasAllOrgPerm()){
            qfilters = new QFilter[]{viewFilter, ctrlUnitFilter, enableFilter };
        }else{
            qfilters = new QFilter[]{viewFilter, ctrlUnitFilter, enableFilter, idsFilter};
        }

        ORM orm = ORM.create();
        try (DataSet ds = orm.queryDataSet(BaseDataListPlugin.class.getName(),
                ENTITYID_ORG_STRUCTURE, "org.id", qfilters)){
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                if(row.getLong(ORG_ID) == null) {
                    continue;
                }
                // Removes duplicate ids, so each organization is listed once in the id filter.
                if(!viewOrgIds.contains(row.getLong(ORG_ID))) {
                    viewOrgIds.add(row.getLong(ORG_ID));
                }
            }
        }
        // The final bos_org query combines the collected ids with the function and extension
        // filters. It returns id and name, ordered by id ascending.
        idsFilter = new QFilter("id", "in", viewOrgIds);
        filterList.add(idsFilter);
        //获取扩展Qfilter
        getAllUseOrgAppend(filterList, entityType);
        filters = filterList.toArray(new QFilter[0]);
        //命中自定义业务组织标识、控制单元、权限，可以通过bos_org表属性过滤
        return QueryServiceHelper.query(ORG_ENTITY, "id,name", filters, "id");
    }

    /**
     * 获取扩展Qfilter
     * @param filterList
     * @param entityType
     */
    private void getAllUseOrgAppend(List<QFilter> filterList,String entityType){
        // Adds the entity's extension organization filter only when a control plugin exists and
        // supplies one.
        IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityType);
        if(baseDataCtrlPlugin != null){
            QFilter extendOrgQfilter = baseDataCtrlPlugin.getExtendOrgQFilter();
            if(extendOrgQfilter != null){
                filterList.add(extendOrgQfilter);
            }
        }
    }

    /**
     * Turns the form's app number into an app id. If that lookup throws, the entity's own app id
     * is used. A blank app number gives null.
     */
    private String getAppId(){
        MainEntityType met = EntityMetadataCache.getDataEntityType(getEntityNumber());
        String appNumber = this.getView().getFormShowParameter().getAppId();
        String appid=null;
        if(!StringUtils.isBlank(appNumber)){
            try {
                appid= AppMetadataCache.getAppInfo(appNumber).getId();
            }catch (Exception ex){
                appid=met.getAppId();
            }
        }
        return appid;
    }
    /**
     * Starts from the first organization in id order, then switches to the login organization if
     * it is in the list. With ids [100, 200, 300], login 200 gives "200" and login 400 gives
     * "100". An empty collection gives null.
     */
    private String getDefaultUseOrg(DynamicObjectCollection col){
        String defaultUseOrg = null;

        if (!col.isEmpty()){
            defaultUseOrg = String.valueOf(col.get(0).get("id"));
        }
        //若存在当前登录业务组织且在业务组织列表中，则默认为当前组织
        long longinOrg = RequestContext.get().getOrgId();
        for(DynamicObject obj : col){
            if(longinOrg == obj.getLong("id")){
                defaultUseOrg = String.valueOf(longinOrg);
            }
        }

        return defaultUseOrg;
    }

    /**
     * The view's id is mapped through the form config to the data entity id used by the metadata
     * and permission calls.
     */
    private String getEntityNumber(){
        String entity =((AbstractListView)this.getView()).getEntityTypeId();
        entity = FormMetadataCache.getFormConfig(entity).getEntityTypeId();
        return entity;
    }
    /**
     * Same lookup as getAllUseOrg(String), except that the user id is parsed from the string form
     * and the entity id serves as both type and number.
     */
    private DynamicObjectCollection getHasPermOrgCollection(String entity){
        // parseLong throws NumberFormatException if the user id is not numeric.
        long userId =  Long.parseLong(RequestContext.get().getUserId());
        MainEntityType met = EntityMetadataCache.getDataEntityType(entity);

        String appId =null;
        String appNumber = this.getView().getFormShowParameter().getAppId();
        if(!StringUtils.isBlank(appNumber)){
            try {
                appId=AppMetadataCache.getAppInfo(appNumber).getId();
            }catch (Exception ex){
                appId=met.getAppId();
            }
        }
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entity, QUERY_PERM);
        if (result == null) {
            return new DynamicObjectCollection();
        }
        return getAllUseOrg(entity, entity, result);
    }

    /**
     * 设置页面组织过滤条件
     * @param orgId 当前过滤条件，组织id
     */
    private void setProviderOrgId(Long orgId){
        // Looks up the list control under the key billlistap. If it is absent, no provider is
        // changed.
        BillList billList = (BillList) getControl("billlistap");
        if (null == billList){
            return;
        }
        IListModel listModel = billList.getListModel();
        if (null == listModel){
            return;
        }
        IListDataProvider provider = listModel.getProvider();
        // Only a BaseDataListProvider is given the organization. Any other provider is left
        // unchanged.
        if (provider instanceof BaseDataListProvider){
            BaseDataListProvider p = (BaseDataListProvider)provider;
            p.setOrgId(orgId);
        }
    }
}
