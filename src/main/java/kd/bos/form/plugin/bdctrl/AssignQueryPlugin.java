/*
 * Lists, for one or more base data records, the organizations they are assigned to, and cancels
 * selected assignments from an entry grid with a button. The grid is filled by reflesh, which
 * picks one of two paths: a direct SQL query on the record's UseReg table, or
 * assignQueryInNewModel, which reads per-organization bitmaps from AssignQueryService. Clicking
 * the cancel button chooses a matching path in the same way. cancelAssign checks the selected rows
 * and deletes them from the UseReg, Exc and _U tables with batch SQL. cancelAssignOnNewModel hands
 * the work to BaseDataCancelAssignValidator and BaseDataAssignService. Both paths clear the grid
 * and call reflesh, then report the outcome. Every method reads the form show parameters
 * entityNumber, useOrgId and ids. afterCreateNewData must run before any refresh because it stores
 * the tree-type flag that isTreeTypeData later reads from the page cache.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.bd.service.AssignQueryService;
import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.utils.BaseDataThreadPoolUtils;
import kd.bos.bd.validator.BaseDataCancelAssignValidator;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.bdctrl.helper.BaseDataCommonServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;

import org.roaringbitmap.RoaringBitmap;

/**
 * 基础资料分配状态插件
 *
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class AssignQueryPlugin extends AbstractFormPlugin {
    /** 基础资料分配including子节点 **/
    public static final String BASEDATAUSEREGSUFFIX = "UseReg";
    /** 基础资料分配exclude子节点 **/
    public static final String BASEDATAEXCSUFFIX = "Exc";
    /** 基础资料分配主业务组织 **/
    public static final String BASEDATAUSERANGESUFFIX = "_U";
    /** 组织架构的entityNumber */
    public static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure";
    /** 取消分配权限点 **/
    public static final String UNASSIGN_PERM = "80513209000000ac";
    // Resource project name passed to every ResManager.loadKDString call, so localized messages
    // are resolved within this module.
    public static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";
    // Key of the entry grid; the same key serves as the control key, the model entry name and the
    // updateView target.
    public static final String ENTRYENTITY = "entryentity";
    public static final String NUMBER = "number";
    // Field keys of each entry row: the record's primary key and the organization it is assigned
    // to. fillData reads them back from the selected rows.
    public static final String DATAID = "dataid";
    public static final String USEORGID = "useorgid";
    public static final String MASTERID = "masterid";
    public static final String CREATEORG = "createorg";
    // Property paths on bos_org_structure. getDirectSubOrgIdsMap selects a child organization and
    // its parent with them.
    public static final String ORGID = "org.id";
    private static final String ORGPARENTID = "parent.id";
    // Custom show parameter holding the base data entity number. Every method reads it back from
    // the form show parameter.
    public static final String ENTITY_NUMBER = "entityNumber";
    private static final String NAME = "name";
    // Suffix added to the page id to form the page cache key of the tree-type flag, so the flag is
    // scoped to this page instance.
    private static final String ISTREETYPEBASEDATA = "isTreeTypeBaseData";
    private static final Log log = LogFactory.getLog(AssignQueryPlugin.class);
    // Row cap. The SQL path selects at most this many rows with "top". The bitmap path stops
    // adding organizations once the grid holds more than 10000 + 5000 = 15000 rows.
    private static final int ENRTYSIZE = 10000;

    // Registers the cancel button so that click receives its events.
    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(new String[]{"btnunassign"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();

        if (control.getKey().equals("btnunassign")) {
            String entity = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);

            if (BaseDataCommonService.isNewModel(entity)) {
                cancelAssignOnNewModel(entity);
            } else {
                cancelAssign();
            }

        }
    }

    // Cancels the selected assignments by deleting rows straight from the assignment tables. The
    // steps run in this order: permission check, row selection, business-plugin veto,
    // personalized-data check, subordinate-assignment check, batch delete, cache clear, grid
    // reload, message. Each selected (dataId, orgId) pair either becomes a delete parameter or is
    // skipped with a reason that feeds the final message.
    private void cancelAssign() {
        // Counts pairs rejected because a subordinate organization still holds an assignment. It
        // is only shown when no personalized data was found and the business check passed.
        int n = 0;
        String entity = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
        String useOrgId = this.getView().getFormShowParameter().getCustomParam("useOrgId").toString();
        String dataTableName = ORM.create().getDataEntityType(entity).getAlias();
        String dataTableUseName = dataTableName + BASEDATAUSEREGSUFFIX;
        String appId = this.getView().getFormShowParameter().getAppId();
        // 判断取消分配权限
        if (PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()),
                Long.parseLong(useOrgId), appId, entity, UNASSIGN_PERM) == 0) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("该用户没有取消分配权限。", "AssignQueryPlugin_0",
                            BOS_BD_FORMPLUGIN));
            return;
        }
        // 按钮有权限后，判断用户是否选中了行
        EntryGrid billList = this.getControl(ENTRYENTITY);
        int[] col = billList.getSelectRows();

        if (col.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要取消分配的数据。", "AssignQueryPlugin_1", BOS_BD_FORMPLUGIN));
            return;
        }

        String baseDataTableName = ORM.create().getDataEntityType(entity).getAlias();

        // Each element is a [dataId, orgId] pair. The same list is bound, in that order, to
        // fdataid and fuseorgid in all three delete statements.
        List<Object[]> params = new ArrayList<>(10);
        Set<Long> orgs = new HashSet<>(16);
        Map<String, Set<Long>> dataids = new HashMap<>(16);
        Map<String, Object> datas = new HashMap<>(16);
        Map<String, Object> useOrgs = new HashMap<>(16);
        List<Long[]> unAssignDatas = new ArrayList<>(col.length);

        // 填充相关数据
        fillData(col, unAssignDatas, dataids, datas, orgs, useOrgs, billList);

        // 执行相应业务的取消分配校验
        List<Long[]> checkResult = bizUnassignVerify(dataids, unAssignDatas, entity);

        // 从缓存获取相关数据
        Set<Long> dataIds = new HashSet<>(dataids.size());
        dataids.keySet().stream().forEach(dataid -> dataIds.add(Long.valueOf(dataid)));
        // 根据DataId 从缓存获取 相关数据
        Map<Object, DynamicObject> dynamicObjects;
        // The returned map is keyed by the record's primary key; only the master id property is
        // loaded here.
        dynamicObjects = BusinessDataServiceHelper.loadFromCache(entity, masteridPropName,
                new QFilter[]{new QFilter("id", "in", dataIds)});
        Set<Long> masteridSet = new HashSet<>(dataids.size());
        // 从数据中获取基础资料的主数据ID
        for (DynamicObject dynamicObject : dynamicObjects.values()) {
            if (dynamicObject != null) {
                // The master id property may hold a reference object or a raw Long, depending on
                // how the entity defines it. Any other value leaves masterId at 0.
                Long masterId = 0L;
                if (dynamicObject.get(masteridPropName) instanceof DynamicObject) {
                    DynamicObject masterObj = dynamicObject.getDynamicObject(masteridPropName);
                    masterId = (Long) masterObj.getPkValue();
                } else if (dynamicObject.get(masteridPropName) instanceof Long) {
                    masterId = (Long) dynamicObject.get(masteridPropName);
                }
                masteridSet.add(masterId);
            }
        }
        // 根据masterIds获取详细的对象信息
        dynamicObjects = BusinessDataServiceHelper.loadFromCache(entity, masteridPropName + ",createorg,ctrlstrategy",
                new QFilter[]{new QFilter(masteridPropName, "in", masteridSet)});
        // Groups record ids by master id. For example, master 100 with its own record 100 and a
        // personalized copy 205 gives {100: [100, 205]}.
        Map<Long, List<Long>> masteridMap = new HashMap<>(dataids.size());
        // 循环遍历动态对象，key为主数据ID,value为对象ID
        for (DynamicObject dynamicObject : dynamicObjects.values()) {
            if (dynamicObject != null) {
                Long masterId = 0L;
                if (dynamicObject.get(masteridPropName) instanceof DynamicObject) {
                    DynamicObject masterObj = dynamicObject.getDynamicObject(masteridPropName);
                    masterId = (Long) masterObj.getPkValue();
                } else if (dynamicObject.get(masteridPropName) instanceof Long) {
                    masterId = (Long) dynamicObject.get(masteridPropName);
                }
                List<Long> ids;
                if (masteridMap.containsKey(masterId)) {
                    ids = masteridMap.get(masterId);
                } else {
                    ids = new ArrayList<>();
                }
                ids.add((Long) dynamicObject.getPkValue());
                masteridMap.put(masterId, ids);
            }
        }
        // 当前基础资料 的组织关系
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entity);
        if (null == ctrlview) {
            this.getView().showErrorNotification(ResManager.loadKDString("基础资料未配置组织视图", "AssignQueryPlugin_14",
                    BOS_BD_FORMPLUGIN));
            return;
        }
        // Grows line by line: each failure is formatted as the previous text (%1$s) followed by
        // the record number (%2$s) and the localized reason.
        String message = "";

        // 个性化数据判断
        int personalDataCount = 0;
        String personalDataNum = "";
        String personalDataOrg = "";

        // 根据当前基础资料的元数据，获取该基础资料所在的DB库 ，用于刷新缓存前查询相应数据
        String dbRouteKey = ORM.create().getDataEntityType(entity).getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        // 获取当前数据所含的所有直接下级组织ID
        Map<Long, List<Long>> directSubOrgIdsMap = getDirectSubOrgIdsMap(dataids, ctrlview);
        // 获取需要取消的数据
        Map<Long, List<Long>> dataUseRegMap =
                getDataUseRegMap(dataids, directSubOrgIdsMap, dbRoute, dataTableUseName, dataTableName);
        //获取分给别的组织包含创建组织，不能取消分配的数据
        Map<Long, List<Long>> isNotCuDataUseRegMap = getIsNotCuDataUseRegMap(dataids, directSubOrgIdsMap,
                dbRoute, dataTableUseName, dataTableName, useOrgId);

        for (Map.Entry<String, Set<Long>> entry : dataids.entrySet()) {
            String dataId = entry.getKey();
            // Declared once per record rather than per organization, so later organizations of the
            // same record reuse the master id found earlier.
            Long masterId = 0L;
            Set<Long> dataOrgs = entry.getValue();
            Object[] param;

            // 该数据的所有组织列表
            for (Long orgId : dataOrgs) {
                param = new Object[2];
                // The personalized-data check runs only when isNoneCustomEntity is false for this
                // entity. Otherwise every pair goes straight to the subordinate check.
                if (!BaseDataServiceHelper.isNoneCustomEntity(entity)) {
                    DynamicObject dynamicObject = dynamicObjects.get(Long.valueOf(dataId));
                    if (dynamicObject != null) {
                        if (dynamicObject.get(masteridPropName) instanceof DynamicObject) {
                            DynamicObject masterObj = dynamicObject.getDynamicObject(masteridPropName);
                            masterId = (Long) masterObj.getPkValue();
                        } else if (dynamicObject.get(masteridPropName) instanceof Long) {
                            masterId = (Long) dynamicObject.get(masteridPropName);
                        }
                    }
                    // 个性化数据判断
                    boolean isExist = false;
                    List<Long> ids = masteridMap.get(masterId);
                    Long createorgId = null;
                    // Walks every record that shares the master. createorgId is overwritten on
                    // each pass, so the check below always compares against the sibling being
                    // examined.
                    for (Long id : ids) {
                        DynamicObject curObj = dynamicObjects.get(id);
                        createorgId = curObj.getLong("createorg.id");
                        List<Long> currentOrg = new ArrayList<>(1);
                        currentOrg.addAll(dataOrgs);
                        // Control strategy "1": a sibling blocks cancellation when its create
                        // organization lies under any organization selected for this record, found
                        // through getAllSubordinateOrgs on the view. The master record itself is
                        // skipped.
                        if ("1".equals(curObj.get("ctrlstrategy"))) {
                            if (masterId.equals(id)) {
                                continue;
                            }
                            // 判断同一条主数据下的主动管控的数据中，是否存在组织相同的数据，如果存在，则需要先删除个性化数据，再取消分配
                            List<Long> subOrgs =
                                    OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(ctrlview.getPkValue()
                                            .toString()), currentOrg, true);

                            if (subOrgs.contains(createorgId)) {
                                isExist = true;
                                String createOrgName = String.valueOf(curObj.get("createorg.name"));
                                personalDataNum = String.valueOf(curObj.get(NUMBER));
                                personalDataOrg = createOrgName;
                                break;
                            }
                        } else {
                            // 判断同一条主数据下的被动管控的数据中，是否存在与当前组织一致的组织，如果存在，则需要先删除个性化数据，再取消分配
                            if (!masterId.equals(id) && orgId.equals(createorgId)) {
                                isExist = true;
                                personalDataNum = String.valueOf(datas.get(dataId));
                                personalDataOrg = String.valueOf(useOrgs.get(String.valueOf(orgId)));
                            }
                        }
                    }
                    // A blocked pair is skipped entirely, so neither it nor its subordinate rows
                    // are deleted.
                    if (isExist) {
                        personalDataCount++;
                        continue;
                    }
                }

                // Never null for a selected organization, because getDirectSubOrgIdsMap seeds an
                // empty list for each one. An empty list means a leaf, which can be deleted
                // without looking further down.
                List<Long> directSubOrgIds = directSubOrgIdsMap.get(orgId);
                if (CollectionUtils.isEmpty(directSubOrgIds)) {
                    param[0] = Long.valueOf(dataId);
                    param[1] = orgId;
                    params.add(param);
                    continue;
                }
                // Lists child organizations that still hold an assignment and were not also
                // selected in this batch. Selecting a parent and its child together therefore lets
                // both be cancelled in one pass.
                List<Long> subOrgHaveNoCancel =
                        getSubOrgHaveNoCancel(dataOrgs, Long.valueOf(dataId), directSubOrgIdsMap, dataUseRegMap,
                                orgId);
                if (subOrgHaveNoCancel.size() > 0) {
                    message = String.format(ResManager.loadKDString("%1$s%2$s：取消分配失败，请先在下级组织取消分配。\r\n",
                            "AssignQueryPlugin_13", BOS_BD_FORMPLUGIN), message, datas.get(dataId));
                    n++;
                    continue;
                }
                param[0] = Long.valueOf(dataId);
                param[1] = orgId;
                params.add(param);
                // Non-assigned rows held by this organization's direct children are removed
                // together with the parent. Children already in dataOrgs are skipped because their
                // own loop pass adds them.
                List<Long> isNotCuOrgIds = getIsNotCuOrgIds(Long.valueOf(dataId), directSubOrgIds, isNotCuDataUseRegMap);
                for (Long isNotCuOrgId : isNotCuOrgIds) {
                    if (!dataOrgs.contains(isNotCuOrgId)) {
                        param = new Object[2];
                        param[0] = Long.valueOf(dataId);
                        param[1] = isNotCuOrgId;
                        params.add(param);
                    }
                }
                // When the selected record is not the master, the rows of every record sharing
                // that master at this organization are added as well, so sibling records lose the
                // assignment too.
                if (!Long.valueOf(dataId).equals(masterId)) {
                    List<Object[]> tempParams = getUseRegByMasterId(orgId, masterId, masteridMap);
                    if (!CollectionUtils.isEmpty(tempParams)) {
                        params.addAll(tempParams);
                    }
                }
            }
        }
        if (params.size() > 0) {
            // The three tables are independent, so their deletes run concurrently on the shared
            // base data pool with the same parameter list.
            ThreadPool pool = BaseDataThreadPoolUtils.getBdCommonThreadPool();

            Future<Boolean> deleteUseReg = pool.submit(() -> {
                deleteUseReg(dataTableUseName, dbRoute, params);
                return Boolean.TRUE;
            });
            Future<Boolean> deleteExc = pool.submit(() -> {
                deleteExc(baseDataTableName, dbRoute, params);
                return Boolean.TRUE;
            });
            Future<Boolean> deleteUseRange = pool.submit(() -> {
                deleteUseRange(baseDataTableName, dbRoute, params);
                return Boolean.TRUE;
            });
            try {
                // The body is empty; the get() calls matter. Each task always returns TRUE, so all
                // three get() calls run and block until every delete has finished before the cache
                // is cleared and the grid reloaded.
                if (deleteUseReg.get().booleanValue() && deleteExc.get().booleanValue()
                        && deleteUseRange.get().booleanValue()) {
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }

            // 刷新基础资料分配缓存
            String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
            String entityID = ORM.create().getDataEntityType(entity).getName();
            String[] keys = new String[orgs.size()];
            Iterator<Long> iter = orgs.iterator();
            int i = 0;
            while (iter.hasNext()) {
                keys[i] = entityID + iter.next().toString();
                i++;
            }
            BaseDataCtrlCacheMrg.clearCache(type, keys);
        }
        // Clears the grid before reflesh rebuilds it, so pairs that were deleted disappear.
        this.getModel().deleteEntryData(ENTRYENTITY);
        reflesh();
        // Messages in priority order: personalized data first, then the business-plugin veto, then
        // the subordinate failures collected in message, and success only when none of these
        // occurred.
        if (personalDataCount <= 0) {
            if (StringUtils.isEmpty(message)) {
                if (checkResult.size() > 0) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("%1$s等%2$s条数据取消分配失败。", "AssignQueryPlugin_3",
                                    BOS_BD_FORMPLUGIN), datas.get(String.valueOf(checkResult.get(0)[0])),
                            checkResult.size()));
                } else {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("操作成功。", "AssignQueryPlugin_4", BOS_BD_FORMPLUGIN));
                }
            } else {
                if (checkResult.size() > 0) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("%1$s等%2$s条数据取消分配失败。", "AssignQueryPlugin_3",
                                    BOS_BD_FORMPLUGIN), datas.get(String.valueOf(checkResult.get(0)[0])),
                            checkResult.size()));
                } else {
                    this.getView().showMessage(
                            String.format(
                                    ResManager.loadKDString("存在%s条取消分配失败数据。", "AssignQueryPlugin_5",
                                            BOS_BD_FORMPLUGIN), n), message, MessageTypes.Default);
                }
            }
        } else {
            this.getView()
                    .showTipNotification(String.format(
                            ResManager.loadKDString(
                                    "%1$s：在组织“%2$s”中存在个性化数据，请先删除个性化数据再取消分配。",
                                    "AssignQueryPlugin_10", BOS_BD_FORMPLUGIN), personalDataNum, personalDataOrg));
        }
    }

    // Builds one [dataId, orgId] delete pair for every record that shares the given master, all at
    // the same organization. Returns an empty list when the master has no entry.
    private List<Object[]> getUseRegByMasterId(Long orgId, Long masterId, Map<Long, List<Long>> masteridMap) {
        List<Object[]> params = new ArrayList<>(16);
        List<Long> dataIds = masteridMap.get(masterId);
        if (!CollectionUtils.isEmpty(dataIds)) {
            for (Long dataId : dataIds) {
                Object[] param = new Object[2];
                param[0] = dataId;
                param[1] = orgId;
                params.add(param);
            }
        }
        return params;
    }

    // Deletes the main business organization rows from the table named by the base table alias
    // plus "_U". Failures are only logged, so the caller's task still reports TRUE.
    private void deleteUseRange(String baseDataTableName, DBRoute dbRoute, List<Object[]> params) {
        // 删除基础资料分配主业务组织
        try {
            String bsaeDataUseRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;
            String deleteUseRangeSql =
                    "delete from " + bsaeDataUseRangeTableName + " where fdataid = ? and fuseorgid = ?";
            DB.executeBatch(dbRoute, deleteUseRangeSql, params);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    // Deletes matching rows from the Exc table (alias plus "Exc"), binding each pair as fdataid
    // and fuseorgid. Errors are logged and swallowed.
    private void deleteExc(String baseDataTableName, DBRoute dbRoute, List<Object[]> params) {
        // 删除基础资料分配exclude
        try {
            String bsaeDataExcTableName = baseDataTableName + BASEDATAEXCSUFFIX;
            String deleteExcSql =
                    "delete from " + bsaeDataExcTableName + " where fdataid = ? and fuseorgid = ?";
            DB.executeBatch(dbRoute, deleteExcSql, params);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    // Deletes matching rows from the UseReg table. This is the table that reflesh reads on the SQL
    // path, so its rows decide what the grid shows afterwards.
    private void deleteUseReg(String dataTableUseName, DBRoute dbRoute, List<Object[]> params) {
        // 删除基础资料分配including子节点
        try {
            String deleteUseRegSql =
                    "delete from " + dataTableUseName + " where fdataid = ? and fuseorgid = ?";
            DB.executeBatch(dbRoute, deleteUseRegSql, params);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }


    // Queries non-assigned (FisAssign '0') UseReg rows of the selected records held by any direct
    // child of a selected organization. The selected organizations themselves are not included,
    // unlike getDataUseRegMap. createOrgId receives the current use organization, and rows at that
    // organization are dropped.
    private Map<Long, List<Long>> getIsNotCuDataUseRegMap(Map<String, Set<Long>> dataids,
                                                          Map<Long, List<Long>> directSubOrgIdsMap, DBRoute dbRoute, String dataTableUseName, String dataTableName,
                                                          String createOrgId) {
        StringBuilder dataIdStr = new StringBuilder();
        Set<Long> directSubOrgIds = new HashSet<>(16);
        for (Map.Entry<String, Set<Long>> entry : dataids.entrySet()) {
            String dataId = entry.getKey();
            dataIdStr.append(dataId).append(',');
            Set<Long> dataOrgs = entry.getValue();
            for (Long orgId : dataOrgs) {
                directSubOrgIds.addAll(directSubOrgIdsMap.get(orgId));

            }
        }
        // Returns an empty map when no selected organization has children, so no statement with an
        // empty "in ()" list is built.
        if (directSubOrgIds.size() == 0) {
            return new HashMap<>(1);
        }
        StringBuilder orgIdStr = new StringBuilder();
        for (Long id : directSubOrgIds) {
            orgIdStr.append(id).append(',');
        }
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT  mu.fdataid,mu.fuseorgid uoid");
        sql.append(" from  ").append(dataTableUseName).append(" mu ");
        sql.append(" INNER JOIN  ").append(dataTableName).append(" m on m.fid = mu.fdataid ");
        sql.append(" where mu.fdataid in ( ")
                .append(dataIdStr.substring(0, dataIdStr.length() - 1));
        sql.append(" ) and mu.fuseorgid in (").append(orgIdStr.substring(0, orgIdStr.length() - 1))
                .append(")");
        sql.append(" and mu.FisAssign = '0' ");
        Map<Long, List<Long>> dataUseRegMap = DB.query(dbRoute, sql.toString(), null,
                new ResultSetHandler<Map<Long, List<Long>>>() {
                    @Override
                    public Map<Long, List<Long>> handle(ResultSet rs) throws SQLException {
                        Map<Long, List<Long>> dataUseRegMap = new HashMap<>(directSubOrgIds.size());
                        while (rs.next()) {
                            Long dataId = rs.getLong(1);
                            Long useOrgId = rs.getLong(2);

                            List<Long> orgIdList = dataUseRegMap.get(dataId);
                            if (null == orgIdList) {
                                orgIdList = new ArrayList<>(16);
                            }
                            // The comparison is done on strings. A record whose only row is at the
                            // excluded organization still gets an entry, holding an empty list.
                            if (!createOrgId.equals(String.valueOf(useOrgId))) {
                                orgIdList.add(useOrgId);
                            }
                            dataUseRegMap.put(dataId, orgIdList);
                        }
                        return dataUseRegMap;
                    }
                });
        return dataUseRegMap;
    }

    // Narrows the record's non-assigned child rows to the children of one organization. For
    // example, rows at {21, 22, 31} with children [21, 22] give [21, 22].
    private List<Long> getIsNotCuOrgIds(Long dataId, List<Long> directSubOrgIds, Map<Long, List<Long>> isNotCuDataUseRegMap) {
        List<Long> isNotCuOrgIds = new ArrayList<>(16);
        List<Long> useOrgIds = isNotCuDataUseRegMap.get(dataId);
        if (null != useOrgIds && useOrgIds.size() > 0) {
            for (Long useOrgId : useOrgIds) {
                if (directSubOrgIds.contains(useOrgId)) {
                    isNotCuOrgIds.add(useOrgId);
                }
            }
        }
        return isNotCuOrgIds;
    }

    // Collects assigned rows (FisAssign '1' and fctrlstrategy '1') for the selected records. The
    // organization filter covers the selected organizations plus all their direct children.
    private Map<Long, List<Long>> getDataUseRegMap(Map<String, Set<Long>> dataids,
                                                   Map<Long, List<Long>> directSubOrgIdsMap, DBRoute dbRoute, String dataTableUseName, String dataTableName) {
        StringBuilder dataIdStr = new StringBuilder();
        Set<Long> directSubOrgIds = new HashSet<>(16);
        for (Map.Entry<String, Set<Long>> entry : dataids.entrySet()) {
            String dataId = entry.getKey();
            dataIdStr.append(dataId).append(',');
            Set<Long> dataOrgs = entry.getValue();
            directSubOrgIds.addAll(dataOrgs);
            for (Long orgId : dataOrgs) {
                directSubOrgIds.addAll(directSubOrgIdsMap.get(orgId));

            }
        }
        // The set always contains the selected organizations, so it is empty only when no row
        // carried an organization id.
        if (directSubOrgIds.size() == 0) {
            return new HashMap<>(1);
        }
        StringBuilder orgIdStr = new StringBuilder();
        for (Long id : directSubOrgIds) {
            orgIdStr.append(id).append(',');
        }
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT  mu.fdataid,mu.fuseorgid uoid");
        sql.append("  from ").append(dataTableUseName).append(" mu ");
        sql.append("  INNER JOIN ").append(dataTableName).append(" m on m.fid = mu.fdataid ");
        sql.append(" where mu.fdataid in ( ")
                .append(dataIdStr.substring(0, dataIdStr.length() - 1));
        sql.append(" ) and mu.fuseorgid in (");
        sql.append(orgIdStr.substring(0, orgIdStr.length() - 1)).append(")");
        // 额外增加了个性化数据的判断
        sql.append(" and mu.FisAssign = '1' and mu.fctrlstrategy = '1' ");
        Map<Long, List<Long>> dataUseRegMap = DB.query(dbRoute, sql.toString(), null,
                new ResultSetHandler<Map<Long, List<Long>>>() {
                    @Override
                    public Map<Long, List<Long>> handle(ResultSet rs) throws SQLException {
                        Map<Long, List<Long>> dataUseRegMap = new HashMap<>(directSubOrgIds.size());
                        while (rs.next()) {
                            Long dataId = rs.getLong(1);
                            Long useOrgId = rs.getLong(2);

                            List<Long> orgIdList = dataUseRegMap.get(dataId);
                            if (null == orgIdList) {
                                orgIdList = new ArrayList<>(16);
                            }
                            orgIdList.add(useOrgId);
                            dataUseRegMap.put(dataId, orgIdList);
                        }
                        return dataUseRegMap;
                    }
                });
        return dataUseRegMap;
    }


    // Returns the assigned organizations below currentSelectOrgId that are not selected in this
    // batch. For example, org 10 with child 20: if 20 holds an assignment and is not selected,
    // [20] comes back and the cancel at 10 is refused.
    private List<Long> getSubOrgHaveNoCancel(Set<Long> dataOrgs, Long dataId,
                                             Map<Long, List<Long>> directSubOrgIdsMap, Map<Long, List<Long>> dataUseRegMap, Long currentSelectOrgId) {
        List<Long> orgIds = new ArrayList<>(16);
        List<Long> useOrgList = dataUseRegMap.get(dataId);
        Set<Long> directAndInDirectSubOrgs = getDirectAndInDirectSubOrgs(directSubOrgIdsMap, currentSelectOrgId);
        if (null != useOrgList && useOrgList.size() > 0) {
            for (Long useOrgId : useOrgList) {
                if (directAndInDirectSubOrgs.contains(useOrgId) && !dataOrgs.contains(useOrgId)) {
                    orgIds.add(useOrgId);
                }
            }
        }

        return orgIds;
    }

    // Gathers the children of the given organization, recursing into a child only when that child
    // has its own non-empty list. The map holds lists only for selected organizations, so the
    // recursion descends only through selected ones.
    private Set<Long> getDirectAndInDirectSubOrgs(Map<Long, List<Long>> directSubOrgIdsMap, Long currentSelectOrgId) {
        Set<Long> directAndInDirectSubOrgs = new HashSet<>(directSubOrgIdsMap.size());
        List<Long> directSubOrgIds = directSubOrgIdsMap.get(currentSelectOrgId);
        directAndInDirectSubOrgs.addAll(directSubOrgIds);

        for (Long inDirectSubOrgId : directSubOrgIds) {
            List<Long> inDirectSubOrgIds = directSubOrgIdsMap.get(inDirectSubOrgId);
            if (!CollectionUtils.isEmpty(inDirectSubOrgIds)) {
                directAndInDirectSubOrgs.addAll(getDirectAndInDirectSubOrgs(directSubOrgIdsMap, inDirectSubOrgId));
            }
        }
        return directAndInDirectSubOrgs;
    }

    // Builds parent to direct children for every organization selected on any record, in one query
    // on bos_org_structure limited to the control view.
    private Map<Long, List<Long>> getDirectSubOrgIdsMap(Map<String, Set<Long>> dataids, DynamicObject ctrlview) {
        // 当前基础资料的组织关系
        ORM ormOV = ORM.create();

        Map<Long, List<Long>> directSubOrgIdsMap = new HashMap<>(16);
        Set<Long> orgIds = new HashSet<>(16);

        // 初始化orgIds directSubOrgIdsMap
        for (Map.Entry<String, Set<Long>> entry : dataids.entrySet()) {
            Set<Long> dataOrgs = entry.getValue();
            orgIds.addAll(dataOrgs);
            // Every selected organization gets an empty list first, so the parent lookup below and
            // later lookups by callers never return null for a selected id.
            for (Long orgId : orgIds) {
                directSubOrgIdsMap.put(orgId, new ArrayList<>(16));
            }
        }

        // 查询控制视图中上级为当前组织的直接下级组织
        QFilter f1 = new QFilter("view.id", "=", ctrlview.getPkValue());
        // The parent filter limits rows to children of selected organizations, so orgParentId
        // always has a list seeded above.
        QFilter f2 = new QFilter("parent.id", "in", orgIds);
        DataSet ds = ormOV.queryDataSet(AssignQueryPlugin.class.getName(), ENTITYID_ORG_STRUCTURE, ORGID + ","
                + ORGPARENTID, new QFilter[]{f1, f2});
        Long orgId;
        Long orgParentId;
        // try-with-resources closes the DataSet even if iteration fails.
        try (DataSet ds2 = ds) {
            Iterator<Row> iter = ds2.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                orgId = row.getLong(ORGID);
                orgParentId = row.getLong(ORGPARENTID);
                if (null != orgId && null != orgParentId) {
                    List<Long> tempList = directSubOrgIdsMap.get(orgParentId);
                    tempList.add(orgId);
                    directSubOrgIdsMap.put(orgParentId, tempList);
                }
            }
        }
        return directSubOrgIdsMap;
    }

    /**
     * 填充相关数据
     *
     * @param col
     * @param unAssignDatas
     * @param dataids
     * @param datas
     * @param orgs
     * @param useOrgs
     * @param billList
     */
    private void fillData(int[] col, List<Long[]> unAssignDatas, Map<String, Set<Long>> dataids,
                          Map<String, Object> datas, Set<Long> orgs, Map<String, Object> useOrgs, EntryGrid billList) {
        // Reads only the rows the user selected. A record selected at several organizations ends
        // up with one dataids key and a set of all its organizations.
        IDataModel model = getModel();
        for (int i : col) {
            Long[] unAssignData = new Long[2];
            Object number = model.getValue(NUMBER, i);
            Object useOrg = model.getValue("useorg", i);
            Object dataid = model.getValue(DATAID, i);
            Object orgId = model.getValue(USEORGID, i);

            // Every selected row becomes a [dataId, orgId] pair for the business plugin, including
            // rows whose ids are null.
            unAssignData[0] = (Long) dataid;
            unAssignData[1] = (Long) orgId;
            unAssignDatas.add(unAssignData);

            if (dataid != null) {
                // 存储的数据ID，都是取的基础资料主表ID
                if (!dataids.containsKey(dataid.toString())) {
                    dataids.put(dataid.toString(), new HashSet<>());
                    datas.put(dataid.toString(), number);
                }
                if (orgId != null) {
                    orgs.add(Long.valueOf(orgId.toString()));
                    // 获取当前数据的所有组织范围列表
                    Set<Long> dataOrgs = dataids.get(String.valueOf(dataid));
                    // 初始化定义orgenids
                    if (null == dataOrgs) {
                        dataOrgs = new HashSet<>();
                    }
                    if (!dataOrgs.contains(Long.valueOf(orgId.toString()))) {
                        dataOrgs.add(Long.valueOf(orgId.toString()));
                        useOrgs.put(orgId.toString(), useOrg);
                        // 相同DataId的数据，需要将所有组织范围记录
                        dataids.put(dataid.toString(), dataOrgs);
                    }
                }
            }
        }
    }
    /**
     * 执行业务取消分配校验，返回不能取消分配的数据
     *
     * @param dataids
     * @param unAssignDatas
     * @param entity
     */
    private List<Long[]> bizUnassignVerify(Map<String, Set<Long>> dataids, List<Long[]> unAssignDatas, String entity) {
        // Without a control plugin for the entity an empty list is returned and no pair is vetoed.
        IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entity);
        List<Long[]> checkResult = new ArrayList<>();
        if (baseDataCtrlPlugin != null) {
            // 获取到不能取消分配的数据
            checkResult = baseDataCtrlPlugin.unAssignCheck(unAssignDatas);
            Long curDataId = 0l;
            // Each vetoed [dataId, orgId] pair is removed from that record's organization set. The
            // record key stays in dataids even when its set becomes empty, so the later loops
            // simply skip it.
            for (int i = 0, len = checkResult.size(); i < len; i++) {
                curDataId = checkResult.get(i)[0];
                if (dataids.containsKey(curDataId.toString())) {
                    Set<Long> dataOrgs = dataids.get(curDataId.toString());
                    dataOrgs.remove(checkResult.get(i)[1]);
                }
            }
        }
        return checkResult;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 根据基础资料类型获取类型信息，判断业务主键显示
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        IDataEntityType dataEntityType = ORM.create().getDataEntityType(entityNumber);
        BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
        // 通过 basedataEntityType 获取属性fullname
        DynamicProperty property = basedataEntityType.getProperty("fullname");
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        String fieldName = null;
        // Having a fullname property marks tree-type base data. The page cache flag must be stored
        // before reflesh, because isTreeTypeData reads it while loading.
        if (null != property) {
            this.getPageCache().put(this.getView().getPageId() + ISTREETYPEBASEDATA, "1");
            fieldName = ResManager.loadKDString("长名称", "AssignQueryPlugin_7", BOS_BD_FORMPLUGIN);
        } else {
            fieldName = ResManager.loadKDString("名称", "AssignQueryPlugin_8", BOS_BD_FORMPLUGIN);
        }
        entryGrid.setColumnProperty(NAME, "header", new LocaleString(fieldName));
        reflesh();
    }

    /**
     * 根据dataid加载最新的数据
     */
    private void reflesh() {
        // 获取基础资料元数据
        String entity = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
        if (BaseDataCommonService.isNewModel(entity)) {
            assignQueryInNewModel();
            return;
        }
        List<Object> ids = (List<Object>) this.getView().getFormShowParameter().getCustomParam("ids");
        // 基础资料属性表名
        String dataTableName = ORM.create().getDataEntityType(entity).getAlias();
        String dataTableUseName = dataTableName + BASEDATAUSEREGSUFFIX;

        String useOrgId = this.getView().getFormShowParameter().getCustomParam("useOrgId").toString();
        // Only ids.get(0) is loaded. Its create organization and control strategy govern the whole
        // query even when several ids are passed.
        DynamicObject data = BusinessDataServiceHelper.loadSingle(ids.get(0), entity, "id, org, createorg,"
                + masteridPropName + ",ctrlstrategy");

        boolean isMaterialInfo = false;
        IDataEntityType dataEntityType = data.getDataEntityType();
        if (dataEntityType instanceof BasedataEntityType) {
            BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
            // 通过materialInfo对象获取判断masteridType的值,masteridType=2 则为物料信息基础资料
            if (2 == basedataEntityType.getMasteridType()) {
                isMaterialInfo = true;
            }
        }
        // 当前基础资料 的组织关系
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entity);
        if (null == ctrlview) {
            this.getView().showErrorNotification(ResManager.loadKDString("基础资料未配置组织视图", "AssignQueryPlugin_14",
                    BOS_BD_FORMPLUGIN));
            return;
        }
        Long viewId = Long.valueOf(ctrlview.getPkValue().toString());
        List<Long> paramList = new ArrayList<>(1);
        paramList.add(Long.valueOf(useOrgId));
        // The current use organization expanded through the control view. The list is used below
        // as the allowed assigning and using organizations.
        List<Long> assignOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, paramList, true);
        List<Object> cuAssignParmList = new ArrayList<>(ids.size());
        StringBuilder assignOrgSbd = new StringBuilder();
        // Each organization id becomes a parameter value for the appendIn calls below. The '?'
        // text built here is not used afterwards.
        for (Object id : assignOrgIds) {
            assignOrgSbd.append('?').append(',');
            cuAssignParmList.add(id);
        }
        // 语言
        String lang = RequestContext.get().getLang().getLocale().getLanguage() + "_"
                + RequestContext.get().getLang().getLocale().getCountry();
        // 查询已分配数据
        SqlBuilder sqlsbd = new SqlBuilder();
        sqlsbd.append("SELECT top ", new Object[0]).append(String.valueOf(ENRTYSIZE), new Object[0]);
        sqlsbd.append(" mu.fdataid fdataid, mu.fcreateorgid coid, mu.fuseorgid uoid, mu.fadminorgid aoid ",
                new Object[0]);
        sqlsbd.append(" from ", new Object[0]).append(dataTableUseName, new Object[0]).append(" mu ", new Object[0]);
        sqlsbd.append(" where ", new Object[0]);
        // 数据id
        sqlsbd.appendIn("mu.fdataid", ids);

        // 个性化数据不需要判断上级组织的分配情况，只需要相同的组织中存在相同的数据，才可以取消分配
        String ctrlstategy = data.getString("ctrlstrategy");
        // Control strategy "2" lists only rows assigned by the current organization itself. Any
        // other strategy lists rows whose assigning and using organizations both lie in the
        // current organization's subtree.
        if ("2".equals(ctrlstategy)) {
            sqlsbd.append(" and mu.fassignorgid = ", new Object[0]);
            sqlsbd.append(useOrgId, new Object[0]);
        } else {
            sqlsbd.appendIn(" and mu.fassignorgid", cuAssignParmList);
            // 语句增加所有的直接下级和间接下级，只要有一个下级组织没有取消，则不可以取消父级组织
            sqlsbd.appendIn(" and mu.fuseorgid", cuAssignParmList);
        }
        sqlsbd.append(" and mu.fisassign =", new Object[0]).append("'1'", new Object[0]);

        // 适用需要引擎根据当前基础资料类型的元数据信息，判断DB库，进而决定db是调用数据库连接池，还是调用dse对应的db
        String dbRouteKey = ORM.create().getDataEntityType(entity).getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        Set<String> oidSet = new HashSet<>();
        List<Map<String, String>> result = DB.query(dbRoute, sqlsbd, new ResultSetHandler<List<Map<String, String>>>() {

            @Override
            public List<Map<String, String>> handle(ResultSet rs) throws SQLException {

                List<Map<String, String>> list = new ArrayList<>(10);

                // 基础资料创建组织
                Long createOrg = 0L;
                if (data.get(CREATEORG) instanceof DynamicObject) {
                    DynamicObject createorg = data.getDynamicObject(CREATEORG);
                    createOrg = (Long) createorg.getPkValue();
                } else if (data.get(CREATEORG) instanceof Long) {
                    createOrg = (Long) data.get(CREATEORG);
                }
                // 使用组织是创建组织的数据不显示
                while (rs.next()) {
                    // Rows whose use organization is the record's create organization are left out
                    // of the grid. Every organization id on a kept row is gathered so that all
                    // names are fetched in one query.
                    if (rs.getLong("uoid") != createOrg.longValue()) {
                        Map<String, String> map = new HashMap<>(16);
                        oidSet.add(rs.getString("coid"));
                        oidSet.add(rs.getString("aoid"));
                        oidSet.add(rs.getString("uoid"));
                        map.put("createorgid", rs.getString("coid"));
                        map.put("adminorgid", rs.getString("aoid"));
                        map.put(USEORGID, rs.getString("uoid"));
                        map.put(DATAID, rs.getString("fdataid"));
                        list.add(map);
                    }
                }
                return list;
            }
        });

        // 根据基础资料Id集合查询基础资料number
        String selectProperties = null;
        // 获取基础资料属性 ，判断其显示名称为fullname 还是name
        if (isTreeTypeData()) {
            selectProperties = "id,number,fullname";
        } else {
            selectProperties = "id,number,name";
        }
        if (isMaterialInfo) {
            selectProperties += ",masterid";
        }
        List<Long> dataIds = new ArrayList<>(ENRTYSIZE);
        for (Map<String, String> map : result) {
            dataIds.add(Long.valueOf(map.get(DATAID)));
        }
        QFilter filter = new QFilter("id", "in", dataIds);
        QFilter[] filters = {filter};
        DynamicObject[] datas = BusinessDataServiceHelper.load(entity, selectProperties, filters, "number asc");
        Map<String, DynamicObject> dataMap = new HashMap<>(ENRTYSIZE);
        // 物料信息id集合
        Set<Object> materialInfoIdSet = new HashSet<>(datas.length);

        Map<String, String> idMapper = new HashMap<>();
        // 如果是物料信息的基础资料,则需要根据物料信息缓存来取数据
        Map<String, String> nameMap;
        Map<String, String> numberMap = new HashMap<>(16);
        for (DynamicObject obj : datas) {
            String dataid = obj.get("id").toString();
            dataMap.put(dataid, obj);
            if (isMaterialInfo) {
                String number = "";
                String masterid = "";
                // Material information reads its number and master id from the master reference.
                // Without a master both stay empty strings.
                if (null != obj.get(MASTERID)) {
                    number = ((DynamicObject) obj.get(MASTERID)).getString(NUMBER);
                    masterid = ((DynamicObject) obj.get(MASTERID)).getPkValue().toString();
                }
                numberMap.put(dataid, number);
                idMapper.put(dataid, masterid);
                materialInfoIdSet.add(masterid);
            }
        }
        if (isMaterialInfo) {
            // Names for material information are resolved by master id through the helper, not
            // from the loaded records.
            nameMap = BaseDataCommonServiceHelper.getMaterialInfoNameNumber(dataTableName, materialInfoIdSet, data);
        } else {
            nameMap = null;
        }
        // 查询组织名称
        Map<String, String> orgNameMap = new HashMap<>(16);
        Map<String, String> orgNameCNMap = new HashMap<>(16);
        if (oidSet.size() > 0) {
            StringBuilder orgIdsSet = new StringBuilder();
            for (String orgid : oidSet) {
                if (orgIdsSet.length() > 0) {
                    orgIdsSet.append(',');
                }
                orgIdsSet.append(orgid);
            }
            // Organization names in the current language. The organization ids come from the
            // numeric id columns of the rows just read.
            String orgNameSql =
                    "select fid, fname from t_org_org_l where flocaleid = '" + lang + "' and fid in (" + orgIdsSet
                            + ")";
            orgNameMap = DB.query(DBRoute.basedata, orgNameSql, null, new ResultSetHandler<Map<String, String>>() {

                @Override
                public Map<String, String> handle(ResultSet rs) throws SQLException {

                    Map<String, String> map = new HashMap<>(16);
                    String orgId = null;
                    String orgName = null;
                    while (rs.next()) {
                        orgId = rs.getString("fid");
                        orgName = rs.getString("fname");
                        map.put(orgId, orgName);
                    }
                    return map;
                }

            });
            // 如果当前语言环境是英文，需要取默认的中文名称（当前组织已填写英语名称，或者未填写英语名称）
            if (lang.equals("en_US")) {
                orgNameSql =
                        "select fid, fname from t_org_org_l where flocaleid = 'zh_CN' and fid in (" + orgIdsSet + ")";
                orgNameCNMap = DB.query(DBRoute.basedata, orgNameSql, null, new ResultSetHandler<Map<String, String>>() {

                    @Override
                    public Map<String, String> handle(ResultSet rs) throws SQLException {

                        Map<String, String> map = new HashMap<>(16);
                        String orgId = null;
                        String orgName = null;
                        while (rs.next()) {
                            orgId = rs.getString("fid");
                            orgName = rs.getString("fname");
                            map.put(orgId, orgName);
                        }
                        return map;
                    }

                });
            }
        }
        // 构造form表单数据
        IDataModel model = getModel();
        // The grid is cleared before the empty check, so a query with no rows leaves an empty
        // grid.
        model.deleteEntryData(ENTRYENTITY);
        if(CollectionUtils.isEmpty(result)) {
            return;
        }
        // Creates all rows in one call, then fills them by index so that grid row i matches result
        // row i.
        model.batchCreateNewEntryRow(ENTRYENTITY,result.size());
        DynamicObjectCollection doc = model.getEntryEntity(ENTRYENTITY);
        Object name = null;
        Object number = null;
        String dataid = null;

        for (int i = 0; i < result.size(); i++) {
            Map<String, String> map = result.get(i);
            dataid = map.get(DATAID);
            if (isMaterialInfo) {
                name = nameMap.get(idMapper.get(dataid));
                number = numberMap.get(dataid);
            } else {
                if (isTreeTypeData()) {
                    name = dataMap.get(dataid).get("fullname");
                } else {
                    name = dataMap.get(dataid).get(NAME);
                }
                number = dataMap.get(dataid).get(NUMBER);
            }
            doc.get(i).set(NAME, name);
            doc.get(i).set(NUMBER, number);

            // 优先 获取欲显示的语言 的组织名称
            String adminOrgName = null == orgNameMap.get(map.get("adminorgid")) ? orgNameCNMap.get(map
                    .get("adminorgid")) : orgNameMap.get(map.get("adminorgid"));
            String useOrgName = null == orgNameMap.get(map.get(USEORGID)) ? orgNameCNMap.get(map.get(USEORGID))
                    : orgNameMap.get(map.get(USEORGID));
            String createOrgName = null == orgNameMap.get(map.get("createorgid")) ? orgNameCNMap.get(map
                    .get("createorgid")) : orgNameMap.get(map.get("createorgid"));
            String useorgid = map.get(USEORGID);
            doc.get(i).set(CREATEORG, createOrgName);
            doc.get(i).set("adminorg", adminOrgName);
            doc.get(i).set("useorg", useOrgName);
            doc.get(i).set(USEORGID, useorgid);
            doc.get(i).set(DATAID, dataid);
        }
        // Writes the filled rows into the entry cache and repaints the grid.
        getModel().updateEntryCache(doc);
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * 是否是树形结构的基础资料 不同基础资料 名称显示处理
     *
     * @return
     */
    private boolean isTreeTypeData() {
        // Reads the flag set in afterCreateNewData. The result is false until that method has run
        // for this page.
        String isTreetypeBaseData = this.getPageCache().get(this.getView().getPageId() + ISTREETYPEBASEDATA);
        return ("1".equals(isTreetypeBaseData));
    }


    /**
     * 分配状态查询新模型逻辑
     */
    private void assignQueryInNewModel() {
        // Needs both useOrgId and ctrlstrategy. If either is missing the method does nothing, and
        // the grid keeps its previous rows.
        Object useOrgId = this.getView().getFormShowParameter().getCustomParam("useOrgId");
        Object ctrlStrategy = this.getView().getFormShowParameter().getCustomParam("ctrlstrategy");
        if (null != useOrgId && null != ctrlStrategy) {
            try {
                List<Long> ids;
                ids = (List<Long>) this.getView().getFormShowParameter().getCustomParam("ids");
                String entity = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
                AssignQueryService queryService = new AssignQueryService();
                // The result maps each organization id to a bitmap of record bit indexes assigned
                // there. An empty result clears the grid.
                Map<Long, RoaringBitmap> bitmap = queryService.assignQueryByData(entity, ctrlStrategy.toString(), ids,
                        Long.valueOf(useOrgId.toString()));
                if (bitmap.isEmpty()) {
                    getModel().deleteEntryData(ENTRYENTITY);
                    return;
                }
                // 基础资料查询
                boolean isTreeType = isTreeTypeData();
                // 是否为物料基础资料
                boolean isMaterialInfo = BaseDataCommonServiceHelper.isMaterialInfo(entity);
                String selectProperties =
                        isTreeType ? "id,number,fullname,createorg,org,bitindex" : "id,number,name,createorg,org,bitindex";
                if (isMaterialInfo) {
                    selectProperties += ",masterid";
                }
                QFilter[] filters = {new QFilter("id", "in", ids)};
                DynamicObject[] dataArr = BusinessDataServiceHelper.load(entity, selectProperties, filters, "number asc");
                // 需要查询名称的组织ID
                Set<Long> orgIds = new HashSet<>(bitmap.keySet());
                Locale locale = RequestContext.get().getLang().getLocale();
                String lang = locale.getLanguage() + "_" + locale.getCountry();
                Map<String, DynamicObject> dataMap = new HashMap<>(16);
                Map<String, String> materialInfoNumber = new HashMap<>(16);
                Map<String, String> materialInfoName = new HashMap<>(16);
                for (DynamicObject baseData : dataArr) {
                    // Records are keyed by their bitindex so that bitmap entries can be turned
                    // back into records.
                    String index = baseData.getString("bitindex");
                    dataMap.put(index, baseData);
                    orgIds.add(getOrgIdFromDynamicObject(CREATEORG, baseData));
                    orgIds.add(getOrgIdFromDynamicObject("org", baseData));
                    // 物料基础资料获取number&name
                    if (isMaterialInfo) {
                        DynamicObject mainData = baseData.getDynamicObject("masterid");
                        String number = mainData.getString("number");
                        String dataId = baseData.getString("id");
                        materialInfoNumber.put(dataId, number);
                        String name = mainData.getLocaleString("name").getLocaleValue_zh_CN();
                        String enName = mainData.getLocaleString("name").getLocaleValue_en();
                        // The English name is used only under en_US and only when it is not blank.
                        // Otherwise the Chinese name is shown.
                        if ("en_US".equals(lang) && StringUtils.isNotBlank(enName)) {
                            materialInfoName.put(dataId, enName);
                        } else {
                            materialInfoName.put(dataId, name);
                        }
                    }
                }
                // 查询OrgName
                Map<String, String> orgNameMap = getOrgNameMap(orgIds);
                IDataModel model = getModel();
                model.deleteEntryData(ENTRYENTITY);
                // 保存分录的实体类
                EntryProp entryProp = (EntryProp) model.getDataEntityType().getProperty(ENTRYENTITY);
                EntryType entryType = (EntryType) entryProp.getItemType();
                DynamicObjectCollection doc = model.getEntryEntity(ENTRYENTITY);
                for (Map.Entry<Long, RoaringBitmap> entry : bitmap.entrySet()) {
                    Long orgId = entry.getKey();
                    int[] indexes = entry.getValue().toArray();
                    // One grid row per (organization, record) pair. Bitmap indexes that match no
                    // loaded record are skipped.
                    for (int index : indexes) {
                        DynamicObject baseData = dataMap.get(String.valueOf(index));
                        if (null != baseData) {
                            String dataId = baseData.getString("id");
                            // 有数据的添加一行
                            DynamicObject dynamicObject = new DynamicObject(entryType);
                            if (isMaterialInfo) {
                                // 取物料基础资料number&name，因为baseData中物料基础资料number为集团。
                                dynamicObject.set(NAME, materialInfoName.get(dataId));
                                dynamicObject.set(NUMBER, materialInfoNumber.get(dataId));
                            } else {
                                // fullname or name
                                if (isTreeType) {
                                    dynamicObject.set(NAME, baseData.get("fullname"));
                                } else {
                                    dynamicObject.set(NAME, baseData.get(NAME));
                                }
                                // number
                                dynamicObject.set(NUMBER, baseData.get(NUMBER));
                            }
                            // dataId
                            dynamicObject.set(DATAID, dataId);
                            // useOrg->分配组织
                            dynamicObject.set(USEORGID, orgId);
                            // createOrg->创建组织
                            long createOrgId = getOrgIdFromDynamicObject(CREATEORG, baseData);
                            dynamicObject.set(CREATEORG, orgNameMap.get(Long.toString(createOrgId)));
                            // adminOrg->业务主组织
                            long adminOrgId = getOrgIdFromDynamicObject("org", baseData);
                            dynamicObject.set("adminorg", orgNameMap.get(Long.toString(adminOrgId)));
                            // useOrg->组织转文本
                            dynamicObject.set("useorg", orgNameMap.get(orgId.toString()));
                            doc.add(dynamicObject);
                        }
                    }
                    // Checked only after a whole organization has been added, so the grid can go
                    // past 15000 rows by at most one organization's worth of records.
                    if (doc.size() > ENRTYSIZE + ENRTYSIZE / 2) {
                        break;
                    }
                }
                getModel().updateEntryCache(doc);
                this.getView().updateView(ENTRYENTITY);
            } catch (Exception e) {
                log.error("按数据查询异常", e);
            }
        }
    }

    /**
     * 新模型分配状态查询 获取组织Id
     *
     * @param property po/cu
     * @param data      基础资料
     */
    private Long getOrgIdFromDynamicObject(String property, DynamicObject data) {
        // The property may hold a reference object, whose primary key is returned, or a raw value,
        // which is parsed as a long.
        Object object = data.get(property);
        if (object instanceof DynamicObject) {
            return (Long) ((DynamicObject) object).getPkValue();
        }
        return Long.valueOf(object.toString());
    }

    /**
     * 获取组织名称
     *
     * @param orgIds 分配组织
     */
    private Map<String, String> getOrgNameMap(Set<Long> orgIds) {
        // Builds one '?' per id and a matching parameter array; for example three ids give
        // "?,?,?". This path never passes an empty set, because assignQueryInNewModel returns
        // earlier when the bitmap is empty.
        int i = 0;
        List<String> placeholders = new ArrayList<>(orgIds.size());
        Object[] params = new Object[orgIds.size()];
        for (Long orgId : orgIds) {
            params[i] = orgId;
            placeholders.add("?");
            i++;
        }
        String idCondition = String.join(String.valueOf(','), placeholders);

        Locale locale = RequestContext.get().getLang().getLocale();
        String lang = locale.getLanguage() + "_" + locale.getCountry();
        Map<String, String> orgName = getDataName("t_org_org_l", lang, idCondition, params);
        // 如果当前语言环境是英文，需要取默认的中文名称（当前组织已填写英语名称，或者未填写英语名称）
        if ("en_US".equals(lang)) {
            Map<String, String> cnName = getDataName("t_org_org_l", "zh_CN", idCondition, params);
            for (Map.Entry<String, String> entry : cnName.entrySet()) {
                String orgId = entry.getKey();
                if (!orgName.containsKey(orgId)) {
                    orgName.put(orgId, entry.getValue());
                }
            }
        }
        return orgName;
    }

    /**
     * 按语言查询数据名称
     *
     * @param table       表名
     * @param lang        语言
     * @param idCondition 条件
     * @param params      参数
     */
    private Map<String, String> getDataName(String table, String lang, String idCondition, Object[] params) {
        // The table name and language are formatted into the text. The ids are bound as parameters
        // through the placeholder list.
        String sql = String.format("select fid, fname from %s where flocaleid = '%s' and fid in (%s)",
                table, lang, idCondition);
        return DB.query(DBRoute.basedata, sql, params, rs -> {
            Map<String, String> map = new HashMap<>(16);
            while (rs.next()) {
                String id = rs.getString("fid");
                String name = rs.getString("fname");
                map.put(id, name);
            }
            return map;
        });
    }

    /**
     * 新模型取消分配逻辑
     *
     * @param entity 基础资料
     */
    private void cancelAssignOnNewModel(String entity) {

        // 判断基础资料是否配置组织视图
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (null == ctrlView) {
            this.getView().showErrorNotification(ResManager.loadKDString("基础资料未配置组织视图", "AssignQueryPlugin_14",
                    BOS_BD_FORMPLUGIN));
            return;
        }
        // 参数及权限校验校验及解析
        BaseDataCancelAssignValidator validator =
                new BaseDataCancelAssignValidator(this.getView(), entity);
        try {
            // When validation fails the method returns at once, without refreshing the grid.
            boolean validate = validator.validate(entity);
            // 基础参数不合法
            if (!validate) {
                return;
            }
            // Maps each record id to the organizations to cancel. The operating organization and
            // app id are set on the service before cancelAssign runs.
            Map<Long, Set<Long>> cancelData = validator.getCancelData();
            BaseDataAssignService service = new BaseDataAssignService(entity);
            Object useOrgId = this.getView().getFormShowParameter().getCustomParam("useOrgId");
            service.setOpOrgId(Long.valueOf(useOrgId.toString()));
            service.setAppId(this.getView().getFormShowParameter().getAppId());
            service.cancelAssign(cancelData);
        } catch (Exception e) {
            log.error("取消分配是失败", e);
            this.getView().showErrorNotification(ResManager.loadKDString("取消分配失败。",
                    "AssignQueryPlugin_15", BOS_BD_FORMPLUGIN));
            return;
        }
        // The grid is reloaded before messages are shown, whatever the validator reports.
        getModel().deleteEntryData(ENTRYENTITY);
        reflesh();
        Map<Long, String> dataNumberMap = validator.getDataNumberMap();
        // 个性化数据校验
        Map<Long, Set<Long>> customData = validator.getCustomData();
        // Personalized data takes precedence: when it exists, only that message is shown and the
        // other results are not reported.
        if (!CollectionUtils.isEmpty(customData)) {
            showCustomTipNotification(validator, dataNumberMap, customData);
            return;
        }
        // 业务数据校验
        Map<Long, Set<Long>> assignData = validator.getAssignData();
        List<Long[]> checkResult = validator.getBusinessCheckResult();
        // An empty assignData means no subordinate organization blocked the cancel. Only the
        // business-check result then decides between success and a failure tip.
        if (CollectionUtils.isEmpty(assignData)) {
            if (CollectionUtils.isEmpty(checkResult)) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("操作成功。", "AssignQueryPlugin_4", BOS_BD_FORMPLUGIN));
            } else {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("%1$s等%2$s条数据取消分配失败。", "AssignQueryPlugin_3",
                                BOS_BD_FORMPLUGIN), dataNumberMap.get(checkResult.get(0)[0]), checkResult.size()));
            }
            return;
        }
        if (!CollectionUtils.isEmpty(checkResult)) {
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("%1$s等%2$s条数据取消分配失败。", "AssignQueryPlugin_3",
                            BOS_BD_FORMPLUGIN), dataNumberMap.get(checkResult.get(0)[0]), checkResult.size()));
            return;
        }
        StringJoiner joiner = new StringJoiner("");
        int failCount = 0;
        // failCount adds up every blocked organization. For example, record A blocked at 2
        // organizations and record B at 1 give 3, while only one line per record is listed.
        for (Map.Entry<Long, Set<Long>> entry : assignData.entrySet()) {
            Long dataId = entry.getKey();
            Set<Long> orgIds = entry.getValue();
            failCount += orgIds.size();
            joiner.add(String.format(ResManager.loadKDString("%1$s：取消分配失败，请先在下级组织取消分配。\r\n",
                    "AssignQueryPlugin_9", BOS_BD_FORMPLUGIN), dataNumberMap.get(dataId)));
        }
        this.getView().showMessage(String.format(
                ResManager.loadKDString("存在%s条取消分配失败数据。", "AssignQueryPlugin_5",
                        BOS_BD_FORMPLUGIN), failCount), joiner.toString(), MessageTypes.Default);
    }

    // Shows one line per (record, organization) pair that holds personalized data. Organization
    // names come from the validator's lookup.
    private void showCustomTipNotification(BaseDataCancelAssignValidator validator, Map<Long,
            String> dataNumberMap, Map<Long, Set<Long>> customData) {
        StringJoiner joiner = new StringJoiner("");
        for (Map.Entry<Long, Set<Long>> entry : customData.entrySet()) {
            String personalDataNum = dataNumberMap.get(entry.getKey());
            Set<Long> values = entry.getValue();
            for (Long value : values) {
                String personalDataOrg = (String) validator.getOrgNameMap().get(value);
                String msg = String.format(ResManager.loadKDString("%1$s：在组织“%2$s”或者其下级组织中存在个性化数据，请先删除个性化数据再取消分配。\r\n",
                        "AssignQueryPlugin_11", BOS_BD_FORMPLUGIN), personalDataNum, personalDataOrg);
                joiner.add(msg);
            }
        }
        this.getView().showMessage(ResManager.loadKDString("存在个性化数据", "AssignQueryPlugin_12",
                BOS_BD_FORMPLUGIN), joiner.toString(), MessageTypes.Default);

    }
}
