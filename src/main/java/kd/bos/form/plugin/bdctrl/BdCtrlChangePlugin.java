/*
 * Drives a dialog that changes the control strategy of the selected base data records. When new
 * data is created it stores the current strategy, fills the target strategy combo from the
 * entity's ctrlstrategy combo field, and then may narrow that list twice: once for records whose
 * master id differs from their id, and once for tree data whose roots mix creating orgs. After
 * that it takes modify mutex locks on every selected id; if any lock fails, save and the target
 * combo are disabled. A page cache flag records full lock success so pageRelease frees the locks,
 * and the save click checks permission, calls ChangeCtrlStrategyService, notifies the parent page
 * and closes.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.ChangeCtrlStrategyService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.utils.BaseDataMutexUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.validate.DataMutexResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 基础资料管控方式变更
 */
public class BdCtrlChangePlugin extends AbstractFormPlugin {
    /**
     * UseReg
     */
    public static final String BASEDATAUSEREGSUFFIX = "UseReg";
    /**
     * Exc
     */
    private static final String BASEDATAEXCSUFFIX = "Exc";
    /**
     * _U
     */
    public static final String BASEDATAUSERANGESUFFIX = "_U";

    /**
     * The seven strategy codes are the string values compared against the target combo value and
     * the ctrlstrategy field; getLocaleString maps each one to its caption.
     */
    public static final String CTRLSTRATEGY_CU_ASSIGN = "1";// 逐级分配CU
    public static final String CTRLSTRATEGY_CU_FREE_ASSIGN = "2";// 自由分配
    public static final String CTRLSTRATEGY_OU_ASSIGN = "3";// 按组织逐级分配OU
    public static final String CTRLSTRATEGY_OU_FREE_ASSIGN = "4";// 按组织自由分配
    public static final String CTRLSTRATEGY_GLOBAL_SHARE = "5";// 全局共享
    public static final String CTRLSTRATEGY_CU_SHARE = "6";// 管控范围内共享
    public static final String CTRLSTRATEGY_PRIVATE = "7";// 私有

    /**
     * Property key of the strategy on base data records, and also the key used for it in the node
     * maps built by getChildrenByParentIds.
     */
    public static final String CTRLSTRATEGY = "ctrlstrategy";
    /**
     * Key of the target strategy combo on this form; its value is read on save and watched in
     * propertyChanged.
     */
    public static final String TARGETBDCTRL = "targetbdctrl";
    public static final String CREATEORG = "createorg";
    public static final String USEORG = "useorg";

    /**
     * Key of the save button; click matches it as a lowercase prefix, so any clicked control whose
     * key starts with "save" runs the save path.
     */
    private static final String CTRL_SAVE = "save";
    /**
     * Mutex operation key; acquire and both release paths pass the same value, so a lock taken
     * here is released under the same key.
     */
    private static final String OP_MODIFY = "modify";
    // 页面缓存中保存互斥锁加锁状态
    private static final String KEY_MUTEX_LOCK_RET = "mutex_lock_Key";
    private static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";
    /**
     * Map key for the master id inside node maps, kept separate from the entity's real master id
     * property name, which is looked up per entity.
     */
    private static final String MASTER_ID = "master_id";
    /**
     * Map key "createorg.id" holding the creating org id as a string in node maps.
     */
    private static final String CREATEORG_ID = CREATEORG + ".id";

    /**
     * 初始化
     *
     * @param e 事件参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The original strategy passed by the caller in the "bdctrl" custom parameter is copied
        // into the model.
        this.getModel().setValue("oribdctrl", parameter.getCustomParam("bdctrl"));

        // Order matters: setCtrlStrategy builds the full list, and initComboItems and
        // treeBaseDataInitComboItems may each replace it through setComboItems, so the last one
        // that writes wins.
        setCtrlStrategy();

        initComboItems();
        treeBaseDataInitComboItems();
        super.afterCreateNewData(e);
        // Locks are taken only after the combo is prepared; with no ids no lock is attempted and
        // the cache flag stays unset, so pageRelease does nothing.
        List<Long> dataIds = getChangeStrategyDataIds();
        if (!dataIds.isEmpty()) {
            batchRequireMutex(new HashSet<>(dataIds));
        }
    }

    /**
     * 获取变更管控策略数据IDS
     *
     * @return 变更管控策略数据IDS
     */
    private List<Long> getChangeStrategyDataIds() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object param = parameter.getCustomParam("ids");
        // A missing "ids" parameter yields an empty list, which every caller treats as nothing
        // selected.
        if (null == param) {// 避免空指针异常
            return Collections.emptyList();
        }
        // Each parsed element is converted through toString, so a JSON number of any boxed type
        // still ends up as a Long.
        List<?> ids = SerializationUtils.fromJsonStringToList(param.toString(), Long.class);
        List<Long> dataIds = new ArrayList<>(ids.size());
        ids.forEach(id -> dataIds.add(Long.valueOf(id.toString())));
        return dataIds;
    }

    /**
     * 查询数据编码
     *
     * @param dataMutexResults 锁定集合
     * @param entity           基础数据标识
     * @return 数据ID和数据编码集合
     */
    private Map<String, String> selectDataNumber(List<DataMutexResult> dataMutexResults, String entity) {
        List<Long> dataIds = new ArrayList<>(dataMutexResults.size());
        // Mutex results carry ids as strings; they are turned into Longs for the IN clause.
        dataMutexResults.forEach(mutexResult -> dataIds.add(Long.valueOf(mutexResult.getId())));
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        SqlBuilder builder = new SqlBuilder();
        // Reads fid and fnumber straight from the entity's table alias on its own DB route; the
        // map is keyed by fid as a string so it can be looked up with a mutex result id, e.g.
        // "1001" to its number.
        builder.append("select fid, fnumber from ").append(dt.getAlias()).append(" where ").appendIn("fid", dataIds.toArray());
        return DB.query(DBRoute.of(dt.getDBRouteKey()), builder, resultSet -> {
            Map<String, String> result = new HashMap<>(dataIds.size());
            while (resultSet.next()) {
                result.put(resultSet.getString("fid"), resultSet.getString("fnumber"));
            }
            return result;
        });
    }

    /**
     * 批量添加当前操作人的互斥锁并对暂时不能操作的功能，给出提示
     *
     * @param ids 需要添加互斥锁的单据id
     */
    private void batchRequireMutex(Set<Long> ids) {
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityID");
        // Only the ids that could not be locked come back; an empty result means every id is now
        // locked by this user.
        List<DataMutexResult> dataMutexResults = BaseDataMutexUtils.batchRequireAndReturnFailMutex(entityId, ids, OP_MODIFY);
        if (CollectionUtils.isEmpty(dataMutexResults)) {
            // The flag is written only on full success, which is the single case in which
            // pageRelease later frees the locks.
            getView().getPageCache().put(KEY_MUTEX_LOCK_RET, Boolean.TRUE.toString());
            return;
        }

        // With any id locked elsewhere the change cannot be saved, so save and the target combo
        // are disabled.
        getView().setEnable(Boolean.FALSE, CTRL_SAVE, TARGETBDCTRL);
        Map<String, String> param = this.selectDataNumber(dataMutexResults, entityId);
        // Each message line formats the record number and the lock message; a number missing from
        // the query result prints as "null".
        String msg = ResManager.loadKDString("%1$s：%2$s", "BdCtrlChangePlugin_14", BOS_BD_FORMPLUGIN);
        if (dataMutexResults.size() == 1) {
            DataMutexResult mutexResult = dataMutexResults.get(0);
            String dataId = mutexResult.getId();
            // Failed ids are removed so that ids ends up holding only the locks this call did
            // take, e.g. ids {1,2,3} with 2 failing leaves {1,3} to release.
            ids.remove(Long.valueOf(dataId));
            getView().showTipNotification(String.format(msg, param.get(dataId),
                    mutexResult.getMessage()));
        } else {
            StringJoiner joiner = new StringJoiner("\r\n");
            for (DataMutexResult mutexResult : dataMutexResults) {
                String dataId = mutexResult.getId();
                joiner.add(String.format(msg, param.get(dataId),
                        mutexResult.getMessage()));
                ids.remove(Long.valueOf(dataId));
            }
            // Several failures are joined one per line under a single titled message instead of a
            // tip.
            String title = ResManager.loadKDString("部分数据被锁定", "BdCtrlChangePlugin_13", BOS_BD_FORMPLUGIN);
            getView().showMessage(title, joiner.toString(), MessageTypes.Default);
        }
        // Partial success is rolled back: the locks that were taken are released right away, and
        // since the flag was never set pageRelease will not release them again.
        if (!ids.isEmpty()) {
            // 释放已成功加锁的数据ID
            BaseDataMutexUtils.batchRelease(entityId, OP_MODIFY, ids);
        }

    }

    /**
     * 监听页面释放事件，对变更管控策略页面添加的互斥锁进行释放
     *
     * @param e 事件参数
     */
    public void pageRelease(EventObject e) {
        // The flag reads "true" only after full success; a missing entry parses as false, so locks
        // are never released for a page that did not hold them all.
        String lockCache = getView().getPageCache().get(KEY_MUTEX_LOCK_RET);
        if (Boolean.parseBoolean(lockCache)) {
            // Ids are read again from the show parameters; because the flag means every one of
            // them was locked, releasing the whole list matches what was acquired.
            List<Long> ids = getChangeStrategyDataIds();
            if (ids.isEmpty()) {
                return;
            }
            String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityID");
            // 释放本页面添加的互斥锁
            BaseDataMutexUtils.batchRelease(entityId, OP_MODIFY, ids);
        }

    }

    /**
     * 通过父级节点ID，查找所有的子节点
     *
     * @param entity           基础资料标识
     * @param pIds             父级节点ID
     * @param masterIdPropName 主数据id属性名
     * @return 子节点
     */
    private List<Map<String, String>> getChildrenByParentIds(String entity, List<Long> pIds, String masterIdPropName) {
        TreeBaseDataCommonService service = new TreeBaseDataCommonService(entity);
        // The fields fetched cover everything copied into the node maps below, including the
        // per-entity master id property.
        List<String> fields = Arrays.asList("id", "number", "longnumber", "level", "ctrlstrategy", "createorg", masterIdPropName);
        List<DynamicObject> nodes = service.getChildNodesByParentIds(pIds, null, fields, true);
        List<Map<String, String>> result = new ArrayList<>(nodes.size());
        for (DynamicObject node : nodes) {
            // Each node is flattened to string values under fixed keys (id, ctrlstrategy,
            // createorg.id, master_id, number, level, longnumber), which later code parses back
            // with Long.valueOf and Integer.parseInt.
            Map<String, String> map = new HashMap<>(7);
            map.put("id", node.getString("id"));
            map.put(CTRLSTRATEGY, node.getString(CTRLSTRATEGY));
            Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(node, CREATEORG);
            map.put(CREATEORG_ID, createOrgId.toString());
            Long masterId = BaseDataCommonService.getLongPropertyFromDynamicObject(node, masterIdPropName);
            map.put(MASTER_ID, masterId.toString());
            map.put("number", node.getString("number"));
            map.put("level", node.getString("level"));
            map.put("longnumber", node.getString("longnumber"));
            result.add(map);
        }
        return result;
    }

    /**
     * 树形基础资料：若所选数据的树中存在不同组织创建的节点，则仅允许变更为逐级分配
     */
    private void treeBaseDataInitComboItems() {
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityID");
        // Only tree entities go through this check; for other entities the list from the earlier
        // steps is kept.
        if (!BaseDataCommonService.isTreeType(entityId)) {
            return;
        }
        List<Long> ids = getChangeStrategyDataIds();
        String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
        String selectProperties = "id, ctrlstrategy, createOrg," + masteridPropName + ",number,level,longnumber";
        QFilter[] filters = {new QFilter("id", "in", ids)};
        DynamicObject[] objs = BusinessDataServiceHelper.load(entityId, selectProperties, filters);
        Set<String> rootLongnumbers = new HashSet<>(16);
        // 计算所选数据所属根节点的长编码
        String longNumberDLM = BaseDataCommonService.getLongNumberDLM(entityId);
        for (DynamicObject obj : objs) {
            int level = obj.getInt("level");
            String longnumber = obj.getString("longnumber");
            String rootLongNumber = null;
            // A level-1 node is its own root; otherwise the root is the text before the first
            // delimiter, e.g. with "." as delimiter "01.02.03" gives "01"; if neither case applies
            // the root stays null and null is stored as a key.
            if (1 == level) {// 父节点 级次为1
                rootLongNumber = longnumber;
            } else if (longnumber.contains(longNumberDLM)) {
                rootLongNumber = longnumber.substring(0, longnumber.indexOf(longNumberDLM));
            }
            rootLongnumbers.add(rootLongNumber);
        }
        // The child nodes of the selected ids are loaded, and all later org checks are made on
        // these nodes rather than on the selected records themselves.
        List<Map<String, String>> allObjs = getChildrenByParentIds(entityId, ids, masteridPropName);
        Map<String, List<Map<String, String>>> longNumberDataIdMap = new HashMap<>(16);
        for (Map<String, String> obj : allObjs) {
            String longnumber = obj.get("longnumber");
            String rootLongNumber = null;
            int level = Integer.parseInt(obj.get("level"));
            if (1 == level) {// 父节点 级次为1
                rootLongNumber = longnumber;
            } else if (longnumber.contains(longNumberDLM)) {
                rootLongNumber = longnumber.substring(0, longnumber.indexOf(longNumberDLM));
            }
            // Child nodes are grouped by root long number, using the same derivation as above, so
            // that each group is one tree.
            List<Map<String, String>> dataIds = longNumberDataIdMap.get(rootLongNumber);
            if (null == dataIds) {
                dataIds = new ArrayList<>(16);
            }
            dataIds.add(obj);
            longNumberDataIdMap.put(rootLongNumber, dataIds);
        }
        // 若树形基础资料中存在不同组织创建的节点，则该树形节点不能修改管控策略
        // 记录不能修改的树形节点的根节点 longnumber
        Set<String> unModifiableRootLongNumbers = new HashSet<>(allObjs.size());
        // Besides returning the overall result, this call fills unModifiableRootLongNumbers with
        // every root whose group mixes creating orgs.
        boolean isTreeBaseDaCreateByTheSameOrg = isTreeBaseDaCreateByTheSameOrg(allObjs, unModifiableRootLongNumbers, longNumberDataIdMap, longNumberDLM);
        boolean haveModifiable = false;
        // 可以操作变更的树形节点的longnumber
        Set<String> modifiableRootLongNumbers = new HashSet<>(rootLongnumbers);
        modifiableRootLongNumbers.removeAll(unModifiableRootLongNumbers);
        if (!modifiableRootLongNumbers.isEmpty()) {
            haveModifiable = true;
        }
        boolean isGalaxyUltimate = OrgUnitServiceHelper.isGalaxyUltimate();
        // The list shrinks to CU assign only when some tree mixes orgs, no selected root is free
        // of that, and the edition is not Galaxy Ultimate.
        if (!isTreeBaseDaCreateByTheSameOrg && !haveModifiable && !isGalaxyUltimate) {
            setCtrlStrategyCuAssign();
        }
        // A second, edition-independent rule: if any node shares within control scope while its id
        // differs from its master id, and no selected root is modifiable, only CU assign is
        // offered.
        if (isHasIdentifyInCuShare(allObjs, masteridPropName) && !haveModifiable) {
            setCtrlStrategyCuAssign();
        }
    }

    /**
     * Returns true at the first node whose strategy is "6" and whose id differs from its master
     * id; an empty list gives false.
     */
    private boolean isHasIdentifyInCuShare(List<Map<String, String>> allObjs, String masteridPropName) {
        for (Map<String, String> obj : allObjs) {
            Long dataId = Long.valueOf(obj.get("id"));
            String ctrlstrategy = obj.get(CTRLSTRATEGY);
            Long masterid = Long.valueOf(obj.get(MASTER_ID));
            if (CTRLSTRATEGY_CU_SHARE.equals(ctrlstrategy) && !dataId.equals(masterid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 仅支持逐级
     */
    private void setCtrlStrategyCuAssign() {
        // Replaces every item in the target combo with a single CU assign entry.
        ComboEdit control = (ComboEdit) this.getControl(TARGETBDCTRL);
        List<ComboItem> items = new ArrayList<>();
        ComboItem ci = new ComboItem();
        ci.setValue(CTRLSTRATEGY_CU_ASSIGN);
        LocaleString caption = null;
        caption = getLocaleString(CTRLSTRATEGY_CU_ASSIGN, caption);
        ci.setCaption(caption);
        items.add(ci);
        control.setComboItems(items);
    }

    /**
     * 判断树形基础资料同一根节点下的节点是否都由同一个组织创建
     *
     * @param allObjs                        所有树形节点
     * @param unModifiableRootLongNumbers    记录不能修改的树形节点的根节点 longnumber
     * @param longNumberDataIdMap            longnumber-node数据集合
     * @param longNumberDLM                  长编码分隔符
     * @return true:创建组织全相同;false:存在创建组织不同的节点
     */
    private boolean isTreeBaseDaCreateByTheSameOrg(List<Map<String, String>> allObjs,
                                                   Set<String> unModifiableRootLongNumbers,
                                                   Map<String, List<Map<String, String>>> longNumberDataIdMap, String longNumberDLM) {
        // For each node, its root group is looked up and each member's creating org is compared
        // with that of the group's first member; any mismatch clears the result and records the
        // root.
        boolean isTreeBaseDaCreateByTheSameOrg = true;
        for (Map<String, String> obj : allObjs) {
            String longnumber = obj.get("longnumber");
            int level = Integer.parseInt(obj.get("level"));
            String rootLongNumber = null;
            if (1 == level) {
                rootLongNumber = longnumber;
            } else if (longnumber.contains(longNumberDLM)) {
                rootLongNumber = longnumber.substring(0, longnumber.indexOf(longNumberDLM));
            }
            List<Map<String, String>> sameRootLongNumberNodes = longNumberDataIdMap.get(rootLongNumber);
            if (!CollectionUtils.isEmpty(sameRootLongNumberNodes)) {
                // Org ids are compared as Long values with equals, so boxed values of the same
                // number still match.
                Long createOrgId = Long.valueOf(sameRootLongNumberNodes.get(0).get(CREATEORG_ID));
                for (Map<String, String> node : sameRootLongNumberNodes) {
                    if (!createOrgId.equals(Long.valueOf(node.get(CREATEORG_ID)))) {
                        isTreeBaseDaCreateByTheSameOrg = false;
                        unModifiableRootLongNumbers.add(rootLongNumber);
                    }
                }
            }
        }
        return isTreeBaseDaCreateByTheSameOrg;
    }

    /**
     * 管控策略的设置
     */
    private void setCtrlStrategy() {
        // 前端传过来的三个参数，是否是树形实体，原来的管控策略，业务实体ID
        String isTreeTypeData = (String) this.getView().getFormShowParameter().getCustomParam("isTreeTypeData");
        // The code calls equals on oldBdCtrl, so the "bdctrl" parameter must be present whenever
        // the entity has a ctrlstrategy combo field.
        String oldBdCtrl = (String) this.getView().getFormShowParameter().getCustomParam("bdctrl");
        // String.valueOf turns a missing entityID into the text "null" rather than throwing here.
        String entityID = String.valueOf(this.getView().getFormShowParameter().getCustomParams().get("entityID"));
        MetadataReader reader = new MetadataReader();
        // 这三行是获取管控策略设置的选项
        @SuppressWarnings("deprecation") String formId = reader.loadIdByNumber(entityID, MetaCategory.Form);
        @SuppressWarnings("deprecation") EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Entity);
        List<EntityItem<?>> items = entityMetadata.getItems();
        ComboField comboField = null;
        for (EntityItem item : items) {
            // The item keyed ctrlstrategy that is a combo field is taken; if several matched, the
            // last one would be used.
            if (CTRLSTRATEGY.equals(item.getKey()) && item instanceof ComboField) {
                comboField = (ComboField) item;
                comboField.getItems();
            }
        }
        // Without such a field the target combo keeps the items it was designed with.
        if (null != comboField) {
            ComboEdit targetbdctrl = (ComboEdit) this.getControl(TARGETBDCTRL);
            ComboItem comboItem;
            List<ComboItem> comboItems = new ArrayList<>(comboField.getItems().size());
            for (kd.bos.metadata.entity.commonfield.ComboItem item : comboField.getItems()) {
                LocaleString localeString = item.getCaption();
                String imageKey = item.getImageKey();
                String value = item.getValue();
                boolean itemVisible = item.isItemVisible();
                // Each metadata combo item is copied into a form ComboItem, keeping its image key,
                // caption, value and visibility.
                comboItem = new ComboItem(imageKey, localeString, value, itemVisible);
                // 卓越版下不加载逐级分配和管控范围内共享
                boolean isGalaxyUltimate = OrgUnitServiceHelper.isGalaxyUltimate();
                // Only in Galaxy Ultimate edition are codes "1" and "6" dropped from the list.
                boolean unLoadSomeCtrls = isGalaxyUltimate && (CTRLSTRATEGY_CU_ASSIGN.equals(value) || CTRLSTRATEGY_CU_SHARE.equals(value));
                //树形数据不允许变更为自由分配和私有
                if ("1".equals(isTreeTypeData)) {
                    // For tree data the current strategy, "2" and "7" are left out, e.g. a tree
                    // record at "1" in another edition would be offered 3, 4, 5 and 6 if the field
                    // lists all seven.
                    if (!oldBdCtrl.equals(value) && !CTRLSTRATEGY_CU_FREE_ASSIGN.equals(value) && !CTRLSTRATEGY_PRIVATE.equals(value) && !unLoadSomeCtrls) {
                        comboItems.add(comboItem);
                    }
                } else if (!oldBdCtrl.equals(value) && !unLoadSomeCtrls) {
                    comboItems.add(comboItem);
                }
            }
            targetbdctrl.setComboItems(comboItems);
        }
    }

    private void initComboItems() {
        //前端传过来的参数，管控策略，业务实体ID
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Both parameters are dereferenced with toString, so each must be present.
        String bdctrl = customParams.get("bdctrl").toString();
        String entityID = customParams.get("entityID").toString();
        String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entityID);

        //所选数据中存在主数据id与id不同的数据时，限制可选的目标管控策略
        List<Long> ids = getChangeStrategyDataIds();
        // Checks whether any selected record's master id property differs from its own id,
        // comparing the two fields rather than a literal.
        boolean isExist = QueryServiceHelper.exists(entityID,
                new QFilter[]{new QFilter("id", "in", ids), new QFilter(masteridPropName, "!=", "id", true)});
        // If no such record exists, the list from setCtrlStrategy is kept unchanged.
        if (!isExist) {
            return;
        }
        // 卓越版下不加载逐级分配和管控范围内共享
        boolean isGalaxyUltimate = OrgUnitServiceHelper.isGalaxyUltimate();
        // Unlike setCtrlStrategy, the edition rule here is applied to the current strategy, not to
        // each offered value.
        boolean unLoadSomeCtrls = isGalaxyUltimate && (CTRLSTRATEGY_CU_ASSIGN.equals(bdctrl) || CTRLSTRATEGY_CU_SHARE.equals(bdctrl));

        // From "1" the choices become "6" (outside Ultimate) and "7".
        if (CTRLSTRATEGY_CU_ASSIGN.equals(bdctrl)) {
            ComboEdit control = (ComboEdit) this.getControl(TARGETBDCTRL);
            List<ComboItem> items = new ArrayList<>();
            ComboItem ci = new ComboItem();
            LocaleString caption = null;
            if (!unLoadSomeCtrls) {
                ci.setValue(CTRLSTRATEGY_CU_SHARE);
                caption = getLocaleString(CTRLSTRATEGY_CU_SHARE, caption);
                ci.setCaption(caption);
                items.add(ci);
            }
            // A new item is created so the entry already added to the list is not changed.
            ci = new ComboItem();
            ci.setValue(CTRLSTRATEGY_PRIVATE);
            caption = getLocaleString(CTRLSTRATEGY_PRIVATE, caption);
            ci.setCaption(caption);
            items.add(ci);
            control.setComboItems(items);
            return;
        }
        // From "6" the choices become "1" and, outside Ultimate, "7".
        if (CTRLSTRATEGY_CU_SHARE.equals(bdctrl)) {
            ComboEdit control = (ComboEdit) this.getControl(TARGETBDCTRL);
            List<ComboItem> items = new ArrayList<>();
            ComboItem ci = new ComboItem();
            ci.setValue(CTRLSTRATEGY_CU_ASSIGN);
            LocaleString caption = null;
            caption = getLocaleString(CTRLSTRATEGY_CU_ASSIGN, caption);
            ci.setCaption(caption);
            items.add(ci);
            if (!unLoadSomeCtrls) {
                ci = new ComboItem();
                ci.setValue(CTRLSTRATEGY_PRIVATE);
                caption = getLocaleString(CTRLSTRATEGY_PRIVATE, caption);
                ci.setCaption(caption);
                items.add(ci);
            }
            control.setComboItems(items);
            return;
        }
        // From "7" the Ultimate edition keeps the metadata list; other editions get "1" and "6".
        // Strategies "2" to "5" fall through and keep the earlier list.
        if (CTRLSTRATEGY_PRIVATE.equals(bdctrl)) {
            if (isGalaxyUltimate) {
                return;
            }
            ComboEdit control = (ComboEdit) this.getControl(TARGETBDCTRL);
            List<ComboItem> items = new ArrayList<>();
            ComboItem ci = new ComboItem();
            ci.setValue(CTRLSTRATEGY_CU_ASSIGN);
            LocaleString caption = null;
            caption = getLocaleString(CTRLSTRATEGY_CU_ASSIGN, caption);
            ci.setCaption(caption);
            items.add(ci);
            ci = new ComboItem();
            ci.setValue(CTRLSTRATEGY_CU_SHARE);
            caption = getLocaleString(CTRLSTRATEGY_CU_SHARE, caption);
            ci.setCaption(caption);
            items.add(ci);
            control.setComboItems(items);
            return;
        }
    }

    /**
     * Known codes replace the caption argument with a localized one; an unknown code returns the
     * argument unchanged, which for callers passing null means null.
     */
    private LocaleString getLocaleString(String ctrlStrategy, LocaleString caption) {
        switch (ctrlStrategy) {
            case CTRLSTRATEGY_CU_ASSIGN:
                caption = new LocaleString(ResManager.loadKDString("逐级分配", "BdCtrlChangePlugin_0", BOS_BD_FORMPLUGIN));
                break;
            case CTRLSTRATEGY_CU_FREE_ASSIGN:
                caption = new LocaleString(ResManager.loadKDString("自由分配", "BdCtrlChangePlugin_1", BOS_BD_FORMPLUGIN));
                break;
            case CTRLSTRATEGY_OU_ASSIGN:
                caption = new LocaleString(ResManager.loadKDString("按组织逐级分配", "BdCtrlChangePlugin_2", BOS_BD_FORMPLUGIN));
                break;
            case CTRLSTRATEGY_OU_FREE_ASSIGN:
                caption = new LocaleString(ResManager.loadKDString("按组织自由分配", "BdCtrlChangePlugin_3", BOS_BD_FORMPLUGIN));
                break;
            case CTRLSTRATEGY_GLOBAL_SHARE:
                caption = new LocaleString(ResManager.loadKDString("全局共享", "BdCtrlChangePlugin_4", BOS_BD_FORMPLUGIN));
                break;
            case CTRLSTRATEGY_CU_SHARE:
                caption = new LocaleString(ResManager.loadKDString("管控范围内共享", "BdCtrlChangePlugin_5", BOS_BD_FORMPLUGIN));
                break;
            case CTRLSTRATEGY_PRIVATE:
                caption = new LocaleString(ResManager.loadKDString("私有", "BdCtrlChangePlugin_6", BOS_BD_FORMPLUGIN));
                break;
            default:
                break;
        }
        return caption;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Click listeners are registered on both keys; only the save key is acted on in click.
        this.addClickListeners(CTRL_SAVE, TARGETBDCTRL);
        // Both notices start hidden, and propertyChanged shows at most one of them for tree
        // entities.
        this.getView().setVisible(Boolean.FALSE, "privatenotice");
        this.getView().setVisible(Boolean.FALSE, "assignnotice");
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();

        if (source.getKey().toLowerCase().startsWith(CTRL_SAVE)) {
            // useOrg is later parsed with Long.valueOf, so it must be a numeric string.
            String useOrg = (String) this.getView().getFormShowParameter().getCustomParam(USEORG);
            List<Long> ids = getChangeStrategyDataIds();
            // entityId 界面操作时需要使用每个界面对应的主业务实体
            String entityId = (String) this.getView().getFormShowParameter().getCustomParam("objecttype");
            String appId = (String) this.getView().getFormShowParameter().getCustomParam("appId");

            // Saving with no target strategy stops here with a tip, before any permission check.
            Object newBdCtrl = this.getModel().getValue(TARGETBDCTRL);
            if (newBdCtrl == null) {
                this.getView().showTipNotification(ResManager.loadKDString("“新控制策略”不能为空。",
                        "BdCtrlChangePlugin_7", BOS_BD_FORMPLUGIN));
                return;
            }
            Long userId = RequestContext.get().getCurrUserId();
            // A result of 0 from the permission check for the fixed permission item is treated as
            // no right, and the entity's form caption is shown in the error.
            int permRes = PermissionServiceHelper.checkPermission(userId, Long.valueOf(useOrg), appId, entityId, "/IN0GIK354+3");
            if (0 == permRes) {
                String caption = FormMetadataCache.getFormConfig(entityId).getCaption().getLocaleValue();
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("您没有“%s”的“变更控制策略”操作的功能权限。",
                                "BdCtrlChangePlugin_11", BOS_BD_FORMPLUGIN), caption));
                return;
            }
            // The log source is set before the service call so that the change is logged as coming
            // from an interface operation.
            BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.INTERFACE_OP);
            // 调用变更管控策略的接口
            ChangeCtrlStrategyService service = new ChangeCtrlStrategyService(entityId);
            BaseDataResponse response = service.changeCtrlStrategy(new HashSet<>(ids), newBdCtrl.toString(),
                    appId, Long.valueOf(useOrg), false);
            // On failure the error is shown and the dialog stays open, still holding its locks.
            if (!response.isSuccess()) {
                this.getView().showErrorNotification(response.getErrorMsg());
                return;
            }
            String pageId = this.getView().getFormShowParameter().getParentPageId();
            IFormView viewNoPlugin = this.getView().getViewNoPlugin(pageId);
            // The parent view, if found, gets a success notification, and sendFormAction pushes it
            // to that page.
            if (null != viewNoPlugin) {
                viewNoPlugin.showSuccessNotification(ResManager.loadKDString("操作成功。",
                        "BdCtrlChangePlugin_8", BOS_BD_FORMPLUGIN));
                this.getView().sendFormAction(viewNoPlugin);
            }

            // TRUE is returned to the parent before this dialog closes.
            this.getView().returnDataToParent(Boolean.TRUE);
            this.getView().close();
        }
    }

    /**
     * 属性变化的时候的监听，因为这个变更管控策略需求，涉及到树形基础资料，所以对树形基础资料进行了特殊处理
     *
     * @param e 事件参数。
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        String entityID = String.valueOf(this.getView().getFormShowParameter().getCustomParams().get("entityID"));
        //业务实体是树形的情况，再针对管控属性（管控策略）进行处理
        if (TARGETBDCTRL.equals(propName) && BaseDataCommonService.isTreeType(entityID)) {
            // Only the first change set entry is read; a null new value becomes "null" and takes
            // the default branch, which hides both notices.
            String newValue = String.valueOf(e.getChangeSet()[0].getNewValue());
            switch (newValue) {
                case CTRLSTRATEGY_PRIVATE:
                    getView().setVisible(Boolean.TRUE, "privatenotice");
                    getView().setVisible(Boolean.FALSE, "assignnotice");
                    break;
                case CTRLSTRATEGY_CU_ASSIGN:
                    getView().setVisible(Boolean.FALSE, "privatenotice");
                    getView().setVisible(Boolean.TRUE, "assignnotice");
                    break;
                default:
                    getView().setVisible(Boolean.FALSE, "privatenotice");
                    getView().setVisible(Boolean.FALSE, "assignnotice");
                    break;
            }
        }
        // The view is refreshed after every property change, including changes to other properties
        // and to non-tree entities.
        getView().updateView();
    }

}
