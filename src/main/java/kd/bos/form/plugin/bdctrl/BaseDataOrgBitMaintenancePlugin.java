/*
 * Serves an admin-only form for maintaining the bit indexes that record which organizations may
 * use which base data records of a chosen entity type. Choosing the entity number in the base data
 * field points the bit list at that entity, and choosing an organization fills the page cache with
 * the indexes that organization can use. Both the list's filter and its count read that cache, so
 * each change must re-cache before the list refreshes. The add and delete tabs collect
 * organizations and indexes in entry grids, filled from popup lists through close callbacks, and
 * pass organization-to-index maps to the shared service. The remaining tabs rebuild bits from the
 * organization tree, and clear or regenerate bit data for non-CU organizations.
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
import java.util.function.Consumer;

import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.service.BaseDataAutoUpgradeService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataMaintenanceService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.query.impl.CountQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class BaseDataOrgBitMaintenancePlugin extends AbstractFormPlugin implements TabSelectListener, ProgresssListener {

    /**
     * Shared across every instance of this form; used only to log failures from service calls that
     * are caught here.
     */
    private static Log logger = LogFactory.getLog(BaseDataOrgBitMaintenancePlugin.class);

    /**
     * Passed as the system type to every ResManager.loadKDString call, so all localized messages
     * are looked up under this one group.
     */
    private static String SYSTEM_TYPE = "bos-bd-formplugin";

    private static final String KEY_TAP = "tabap";

    private static final String KEY_TAP_QUERY = "querytap";

    private static final String KEY_TAP_ADD = "addtap";

    private static final String KEY_TAP_DEL = "deltap";

    private static final String KEY_TAP_CLEAR = "cleartab";

    private static final String KEY_TAP_FILL = "filltap";

    private static final String KEY_BD_ENTITY = "basedataentity";

    private static final String KEY_FILL_PROGRESS = "progressbarap";

    private static final String KEY_BILL_LIST = "billlistap";

    private static final String KEY_ORG = "org";

    /**
     * Page cache key holding a JSON list of the bit indexes the selected organization can use;
     * cacheOrgBitIndexes writes it and getBitFilter reads it.
     */
    private static final String CACHE_BIT_INDEXES = "bit_indexes";

    /**
     * Operation keys handled in beforeDoOperation, each matched against the operation that fired.
     */
    private static final String OP_SELECT_ORG = "batch_select_org";

    private static final String OP_SELECT_BD = "batch_select_bd";

    private static final String OP_CLEAR_ONE_BIT = "clear_uncuorg_bit_only";

    /**
     * Action ids set on the popup close callbacks; closedCallBack pairs each with the current tab
     * to pick the target entry grid.
     */
    private static final String CB_ACTION_SELECT_ORG = "select_org";

    private static final String CB_ACTION_SELECT_BD = "select_bd";

    private static final String KEY_ENTRY_ADD_ORG = "addorgentry";

    private static final String KEY_ENTRY_ADD_BIT = "addbdindexentry";

    private static final String KEY_ENTRY_DEL_ORG = "delorgentry";

    private static final String KEY_ENTRY_DEL_BIT = "delbdindexentry";

    private static final String BTN_CLEAR_CACHE = "btnclearcache";

    private static final String BTN_BIT_QUERY = "query";

    private static final String BTN_BIT_GENERATE = "generate_index";

    private static final String BTN_BIT_ADD = "add";

    private static final String BTN_BIT_DEL = "delete";

    private static final String BTN_BIT_FILL = "btnfill";

    private static final String BTN_LIST_REFRESH = "refresh";

    private static final String BTN_DEL_SEL_BIT = "deleteseletedbit";

    private static final String BTN_CLEAR_ALL_UN_CUBIT = "clearalluncubit";

    /**
     * Caps how many selected base data rows are turned into entry rows in a single pick.
     */
    private static final Integer MAX_SHOW_ROW_SIZE = 10000;

    /**
     * Registration order matters only in that every listener must be attached before the controls
     * raise events; the non-CU organization list is optional and skipped when the form lacks that
     * control.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = getControl(KEY_TAP);
        tab.addTabSelectListener(this);
        ProgressBar progress = this.getView().getControl(KEY_FILL_PROGRESS);
        progress.addProgressListener(this);
        addClickListeners(BTN_BIT_ADD, BTN_BIT_DEL, BTN_BIT_FILL, BTN_LIST_REFRESH, BTN_DEL_SEL_BIT, BTN_CLEAR_CACHE,
                BTN_CLEAR_ALL_UN_CUBIT, BTN_BIT_GENERATE);
        OrgEdit orgEdit = this.getControl(KEY_ORG);
        // Before the organization picker opens, pass the control view's number and tree type so
        // the picker shows organizations from the view that governs the chosen entity; with no
        // entity or no control view it opens with default parameters.
        orgEdit.addBeforeF7SelectListener(event -> {
            DynamicObject entityType = (DynamicObject) this.getModel().getValue(KEY_BD_ENTITY);
            if (null == entityType) {
                return;
            }
            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityType.getString("number"));
            if (null == ctrlView) {
                return;
            }
            String viewNumber = ctrlView.getString("number");
            FormShowParameter parameter = event.getFormShowParameter();
            parameter.setCustomParam("orgViewSchemeNumber", viewNumber);
            parameter.setCustomParam("orgFuncId", ctrlView.getString("treetype"));
        });
        BillList billList = this.getControl(KEY_BILL_LIST);
        // Swaps in a provider whose count query adds the same bit filter as the list query, so the
        // row total matches the filtered rows.
        billList.addCreateListDataProviderListener(
                args -> args.setListDataProvider(new BaseDataOrgBitMaintenancePlugin.ListDataProviderImpl()));
        // Every list query is narrowed to the cached bit indexes; if nothing is cached the filter
        // is an empty "in" list.
        billList.addSetFilterListener(event -> {
            List<QFilter> filters = event.getQFilters();
            filters.add(this.getBitFilter());
        });
        BillList unCuOrgBillList = this.getControl("uncuorgbilllist");
        if (null != unCuOrgBillList) {
            unCuOrgBillList
                    .addCreateListDataProviderListener(args -> args.setListDataProvider(new UnCuOrgListDataProvider(this.getModel())));
        }
    }

    /**
     * Until an entity type is chosen the content and operation panels stay hidden; propertyChanged
     * shows them once a non-empty entity number arrives.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Object value = this.getModel().getValue(KEY_BD_ENTITY);
        if (null == value) {
            this.getView().setVisible(Boolean.FALSE, "contentpanelap", "operatepanel");
        }
    }

    /**
     * Only admin users can open the form; anyone else gets the localized denial message and the
     * open is cancelled.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            e.setCancelMessage(ResManager.loadKDString("当前用户没有权限使用该功能。",
                    "BaseDataOrgBitMaintenancePlugin_8", SYSTEM_TYPE, new Object[0]));
            e.setCancel(true);
        }
    }

    public void onProgress(ProgressEvent progressEvent) {

    }

    /**
     * Dispatches button clicks by control key to handlers that all take the entity number; nothing
     * happens without a chosen entity or when the key has no handler, such as the query button,
     * which is registered elsewhere.
     */
    @Override
    public void click(EventObject evt) {
        DynamicObject baseEntity = (DynamicObject) this.getModel().getValue(KEY_BD_ENTITY);
        if (null == baseEntity) {
            return;
        }
        Map<String, Consumer<String>> opAdapterMap = new HashMap<>(6);
        opAdapterMap.put(BTN_BIT_ADD, this::addBitIndexes);
        opAdapterMap.put(BTN_BIT_DEL, this::removeBitIndex);
        opAdapterMap.put(BTN_BIT_FILL, this::executeFillBit);
        opAdapterMap.put(BTN_LIST_REFRESH, this::refreshBitList);
        opAdapterMap.put(BTN_DEL_SEL_BIT, this::deleteSelectBitFormOrg);
        opAdapterMap.put(BTN_CLEAR_CACHE, this::clearOrgBitCache);
        opAdapterMap.put(BTN_CLEAR_ALL_UN_CUBIT, this::showClearAllUnCuOrgBitConfirm);
        opAdapterMap.put(BTN_BIT_GENERATE, this::generateIndexAndFillBit);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        String entity = baseEntity.getString("number");
        Consumer<String> consumer = opAdapterMap.get(controlKey);
        if (consumer != null) {
            consumer.accept(entity);
        }
    }

    /**
     * Adds the same index list to every selected organization, e.g. orgs {10, 11} with indexes [4,
     * 9] give {10: [4, 9], 11: [4, 9]}, and saves that map before writing an operation log.
     */
    private void addBitIndexes(String entity) {
        Set<Long> orgIds = getSelectOrgIds(KEY_ENTRY_ADD_ORG, "addorgid");
        List<Integer> addBitIndexes = getSelectBitIndexes(KEY_ENTRY_ADD_BIT, "addbdbitindex");
        // Each helper has already shown its own tip when it returns empty, so this just stops.
        if (orgIds.isEmpty() || addBitIndexes.isEmpty()) {
            return;
        }
        Map<Long, List<Integer>> rel = new HashMap<>(orgIds.size());
        orgIds.forEach(orgId -> {
            // Every organization shares one list instance; the previous mapping returned by put is
            // ignored because the ids come from a set and cannot repeat.
            List<Integer> list = rel.put(orgId, addBitIndexes);
        });
        try {
            new BaseDataCommonService().saveOrUpdateRelBit(rel, entity);
            this.getView().showSuccessNotification(ResManager.loadKDString("添加成功。",
                    "BaseDataOrgBitMaintenancePlugin_4", SYSTEM_TYPE, new Object[0]));
            // The log is written only after a successful save, since a save exception jumps to the
            // catch block first.
            new BaseDataCommonService().writOpLog(rel, entity, "new", null);
        } catch (Exception e) {
            logger.error("添加位图异常...", e);
            this.getView().showTipNotification(ResManager.loadKDString("添加位图异常，详细信息请查看日志。",
                    "BaseDataOrgBitMaintenancePlugin_5", SYSTEM_TYPE, new Object[0]));
        }
    }

    /**
     * Mirrors addBitIndexes, but takes input from the delete tab's grids and removes the indexes
     * from each selected organization's use relation.
     */
    private void removeBitIndex(String entity) {
        Set<Long> orgIds = getSelectOrgIds(KEY_ENTRY_DEL_ORG, "delorgid");
        List<Integer> delBitIndexes = getSelectBitIndexes(KEY_ENTRY_DEL_BIT, "delbitindex");
        if (orgIds.isEmpty() || delBitIndexes.isEmpty()) {
            return;
        }
        Map<Long, List<Integer>> rel = new HashMap<>(orgIds.size());
        orgIds.forEach(orgId -> {
            List<Integer> list = rel.put(orgId, delBitIndexes);
        });
        try {
            new BaseDataCommonService().deleteBitFromOrgUseRel(entity, rel);
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                    "BaseDataOrgBitMaintenancePlugin_6", SYSTEM_TYPE, new Object[0]));
            new BaseDataCommonService().writOpLog(rel, entity, "delete", null);
        } catch (Exception e) {
            logger.error("删除位图异常...", e);
            this.getView().showTipNotification(ResManager.loadKDString("删除位图异常，详细信息请查看日志。",
                    "BaseDataOrgBitMaintenancePlugin_7", SYSTEM_TYPE, new Object[0]));
        }
    }

    /**
     * Re-caches the selected organization's indexes before refreshing, so the list filter sees the
     * current data; a null organization caches an empty list and the list shows nothing.
     */
    private void refreshBitList(String entity) {
        Object value = this.getModel().getValue(KEY_ORG);
        this.cacheOrgBitIndexes((DynamicObject) value, entity);
        BillList billList = this.getControl(KEY_BILL_LIST);
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Removes bits for the list rows selected on the query tab from the one organization in the
     * org field. For example, selecting records 501 and 502 with indexes 7 and 8 for org 10 gives
     * {10: [7, 8]}.
     */
    private void deleteSelectBitFormOrg(String entity) {
        Object value = this.getModel().getValue(KEY_ORG);
        if (null == value) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择组织。",
                    "BaseDataOrgBitMaintenancePlugin_1", SYSTEM_TYPE, new Object[0]));
            return;
        }
        BillList billList = this.getControl(KEY_BILL_LIST);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择位图数据。",
                    "BaseDataOrgBitMaintenancePlugin_3", SYSTEM_TYPE, new Object[0]));
            return;
        }
        List<Long> dataIds = new ArrayList<>(selectedRows.size());
        selectedRows.forEach(row -> dataIds.add(Long.valueOf(row.getPrimaryKeyValue().toString())));
        BaseDataCommonService service = new BaseDataCommonService();
        // Selected records that have no bit index are absent from the returned map, so they
        // contribute nothing to the delete.
        Collection<Integer> bitIndexes = service.getBaseDataId2BitIndexMap(dataIds, entity).values();
        Map<Long, List<Integer>> rel = new HashMap<>(1);
        DynamicObject org = (DynamicObject) value;
        rel.put(org.getLong("id"), new ArrayList<>(bitIndexes));
        try {
            service.deleteBitFromOrgUseRel(entity, rel);
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                    "BaseDataOrgBitMaintenancePlugin_6", SYSTEM_TYPE, new Object[0]));
            new BaseDataCommonService().writOpLog(rel, entity, "delete", null);
            // Refresh re-reads the organization's indexes so the deleted rows leave the list.
            refreshBitList(entity);
        } catch (Exception e) {
            logger.error("删除位图异常...", e);
            this.getView().showTipNotification(ResManager.loadKDString("删除位图异常，详细信息请查看日志。",
                    "BaseDataOrgBitMaintenancePlugin_7", SYSTEM_TYPE, new Object[0]));
        }
    }

    /**
     * Evicts the cached use-relation bits for the current entity and organization, so the next
     * read goes back to stored data; with no organization chosen it does nothing.
     */
    private void clearOrgBitCache(String entity) {
        Object orgValue = this.getModel().getValue(KEY_ORG);
        if (null == orgValue) {
            return;
        }
        DynamicObject org = (DynamicObject) orgValue;
        Long orgId = (Long) org.getPkValue();
        BaseDataUseRelUpdateEngine.removeRelBitCache(entity, orgId);
        this.getView().showSuccessNotification("clear bit cache success.");
    }

    /**
     * Returns ids only for the rows selected in the entry grid, parsed from the string id field;
     * an empty grid and an empty selection each show a different tip and return an empty set.
     */
    private Set<Long> getSelectOrgIds(String entryKey, String orgIdKey) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(entryKey);
        if (collection.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请添加组织。",
                    "BaseDataOrgBitMaintenancePlugin_0", SYSTEM_TYPE, new Object[0]));
            return Collections.emptySet();
        }
        EntryGrid entryGrid = this.getControl(entryKey);
        int[] selectRows = entryGrid.getSelectRows();
        if (null == selectRows || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择组织。",
                    "BaseDataOrgBitMaintenancePlugin_1", SYSTEM_TYPE, new Object[0]));
            return Collections.emptySet();
        }
        Set<Long> orgIds = new HashSet<>(selectRows.length);
        for (int index : selectRows) {
            // Selected row numbers index straight into the model's entry collection, which assumes
            // the grid and model rows line up one to one.
            DynamicObject org = collection.get(index);
            orgIds.add(Long.valueOf(org.getString(orgIdKey)));
        }
        return orgIds;
    }

    /**
     * Unlike getSelectOrgIds, this reads every data row the grid holds, not only the selected
     * ones, and collects their indexes into a set so duplicates collapse.
     */
    private List<Integer> getSelectBitIndexes(String entryKey, String bitKey) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(entryKey);
        if (collection.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请添加位图数据。",
                    "BaseDataOrgBitMaintenancePlugin_2", SYSTEM_TYPE, new Object[0]));
            return Collections.emptyList();
        }
        EntryGrid entryGrid = this.getControl(entryKey);
        DynamicObject[] dataArr = entryGrid.getEntryData().getDataEntitys();
        if (null == dataArr || dataArr.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择位图数据。",
                    "BaseDataOrgBitMaintenancePlugin_3", SYSTEM_TYPE, new Object[0]));
            return Collections.emptyList();
        }
        Set<Integer> bitIndexes = new HashSet<>(dataArr.length);
        for (DynamicObject data : dataArr) {
            bitIndexes.add(data.getInt(bitKey));
        }
        // Index 0 is dropped, matching initFillBitData, which also skips zero indexes.
        bitIndexes.remove(0);
        return new ArrayList<>(bitIndexes);
    }

    /**
     * Rebuilds bits for the whole organization tree of the entity's control view: it shows the
     * progress bar, loads stored ownership, spreads shared indexes down the tree, then saves one
     * index list per organization.
     */
    private void executeFillBit(String entity) {
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (null == ctrlView) {
            this.getView().showTipNotification(ResManager.loadKDString("组织视图不存在。",
                    "BaseDataOrgBitMaintenancePlugin_9", SYSTEM_TYPE, new Object[0]));
            return;
        }
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber(String.valueOf(ctrlView.get("number")));
        param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
        // FILL_HIDDEN_PARENT_ALL is the tree build type used for both the root lookup and the
        // child lookup; with no root, nothing is shown or saved.
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        if (null == rootNode) {
            return;
        }
        // The fill button is swapped for the progress bar, and swapped back once the bits are saved
        // below.
        this.getView().setVisible(Boolean.FALSE, BTN_BIT_FILL);
        this.getView().setVisible(Boolean.TRUE, KEY_FILL_PROGRESS);
        ProgressBar progress = this.getView().getControl(KEY_FILL_PROGRESS);
        progress.start();
        List<TreeNode> allChildOrgNodeList = OrgUnitServiceHelper.getTreeChildren(param);
        List<TreeNode> rootNodeChildList = new ArrayList<>(allChildOrgNodeList.size());
        // The root's children are rebuilt from the flat child list by matching parent id, so only
        // direct children of the root are attached here.
        rootNode.setChildren(rootNodeChildList);
        for (TreeNode node : allChildOrgNodeList) {
            if (node.getParentid().equals(rootNode.getId())) {
                rootNodeChildList.add(node);
            }
        }
        Map<Long, Set<Integer>> orgShareBitMap = new HashMap<>(16);
        Map<Long, Set<Long>> orgMstIdMap = new HashMap<>(16);
        Map<Integer, Long> bitMstIdMap = new HashMap<>(16);
        Map<Long, Set<Integer>> ownerData = this.initFillBitData(entity, orgShareBitMap, orgMstIdMap, bitMstIdMap);
        // Tree-type entities and normal entities take different spreading paths; both work in
        // place on ownerData before it is saved.
        if (BaseDataCommonService.isTreeType(entity)) {
            this.fillBitDataOnTreeType(rootNode, ownerData, orgShareBitMap, orgMstIdMap, bitMstIdMap);
        } else {
            this.fillBitDataOnNormalType(rootNode, orgShareBitMap, ownerData);
        }
        Map<Long, List<Integer>> rel = new HashMap<>(ownerData.size());
        // Each index set is copied into a list because the save service takes Map<Long,
        // List<Integer>>.
        ownerData.forEach((orgId, bits) -> rel.put(orgId, new ArrayList<>(bits)));
        new BaseDataCommonService().saveOrUpdateRelBit(rel, entity);
        progress.stop();
        this.getView().setVisible(Boolean.FALSE, KEY_FILL_PROGRESS);
        this.getView().setVisible(Boolean.TRUE, BTN_BIT_FILL);
    }


    private void fillBitDataOnTreeType(TreeNode rootNode, Map<Long, Set<Integer>> ownerData, Map<Long, Set<Integer>> orgShareBitMap,
                                       Map<Long, Set<Long>> orgMstIdMap, Map<Integer, Long> bitMstIdMap) {
    }

    /**
     * Starts the spread at the root's direct children. Each child receives the root's shared
     * indexes and passes down those plus its own shared indexes. For example, a root with shared
     * {3} and child A owning {5} with shared {7} gives A {3, 5}, and A's children receive {3, 7}.
     */
    private void fillBitDataOnNormalType(TreeNode rootNode, Map<Long, Set<Integer>> orgShareBitMap,
                                         Map<Long, Set<Integer>> ownerData) {
        List<TreeNode> children = rootNode.getChildren();
        if (children.isEmpty()) {
            return;
        }
        Long orgId = Long.valueOf(rootNode.getId());
        Set<Integer> parentShareBitSet = orgShareBitMap.get(orgId);
        for (TreeNode node : children) {
            Set<Integer> tempBits = new HashSet<>(16);
            Long childOrgId = Long.valueOf(node.getId());
            // With no shared indexes on the root the child keeps only what it owns, but its own
            // shared indexes are still passed down.
            if (null != parentShareBitSet) {
                Set<Integer> bits = ownerData.get(childOrgId);
                if (null != bits) {
                    bits.addAll(parentShareBitSet);
                } else {
                    ownerData.put(childOrgId, parentShareBitSet);
                }
                tempBits.addAll(parentShareBitSet);
            }
            Set<Integer> childOrgShareBitSet = orgShareBitMap.get(childOrgId);
            if (null != childOrgShareBitSet) {
                tempBits.addAll(childOrgShareBitSet);
            }
            // Calls the four-argument overload, which carries the accumulated indexes through
            // every deeper level.
            fillBitDataOnNormalType(node, orgShareBitMap, ownerData, tempBits);
        }
    }

    /**
     * Recursive step: each child gets the accumulated indexes added to what it owns, and its
     * descendants receive a fresh copy of those plus its own shared indexes, so siblings never see
     * each other's additions.
     */
    private void fillBitDataOnNormalType(TreeNode node, Map<Long, Set<Integer>> orgShareBitMap
            , Map<Long, Set<Integer>> ownerData, Set<Integer> tempBits) {
        List<TreeNode> children = node.getChildren();
        // Leaves stop the recursion; a null child list is treated the same as an empty one.
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        for (TreeNode childNode : children) {
            Long childOrgId = Long.valueOf(childNode.getId());
            Set<Integer> currentOrgBits = ownerData.get(childOrgId);

            // An empty accumulated set creates no entry, so organizations that own nothing and
            // inherit nothing stay out of ownerData and are not saved.
            if (!tempBits.isEmpty()) {
                if (null != currentOrgBits) {
                    currentOrgBits.addAll(tempBits);
                } else {
                    currentOrgBits = new HashSet<>(tempBits);
                    ownerData.put(childOrgId, currentOrgBits);
                }
            }
            Set<Integer> shareBits = orgShareBitMap.get(childOrgId);
            // A new set per child keeps deeper additions from leaking back into the set the
            // sibling loop is still using.
            Set<Integer> bits = new HashSet<>(tempBits);
            if (null != shareBits) {
                bits.addAll(shareBits);
            }
            fillBitDataOnNormalType(childNode, orgShareBitMap, ownerData, bits);
        }
    }

    /**
     * Reads the entity's table directly and groups each record's bit index by creating
     * organization. Records with strategy '6' also fill the three share maps passed in. For
     * example, a row with create org 100, bit 4 and strategy '6' gives ownerData {100: {4}},
     * orgShareBitMap {100: {4}}, orgMstIdMap {100: {its masterid}} and bitMstIdMap {4: its
     * masterid}.
     */
    private Map<Long, Set<Integer>> initFillBitData(String entity, Map<Long, Set<Integer>> orgShareBitMap,
                                                    Map<Long, Set<Long>> orgMstIdMap, Map<Integer, Long> bitMstIdMap) {
        // The table alias and DB route both come from the ORM metadata, so the query runs against
        // the entity's own table and database.
        IDataEntityType dt = ORM.create().getDataEntityType(entity);
        String selectOwnerDataSql = String
                .format("select fid, fmasterid, fcreateorgid, fbitindex, fctrlstrategy from %s where fctrlstrategy in "
                        + "('1', '2', '6', '7');", dt.getAlias());
        return DB.query(DBRoute.of(dt.getDBRouteKey()), selectOwnerDataSql, rs -> {
            Map<Long, Set<Integer>> ownerData = new HashMap<>(16);
            while (rs.next()) {
                Long orgId = rs.getLong("fcreateorgid");
                int bit = rs.getInt("fbitindex");
                // Rows with index 0 carry no bit and are skipped in every map.
                if (0 == bit) {
                    continue;
                }
                ownerData.computeIfAbsent(orgId, k -> new HashSet<>(16)).add(bit);
                if ("6".equals(rs.getString("fctrlstrategy"))) {
                    orgShareBitMap.computeIfAbsent(orgId, k -> new HashSet<>(16)).add(bit);
                    Long masterId = rs.getLong("fmasterid");
                    orgMstIdMap.computeIfAbsent(orgId, k -> new HashSet<>(16)).add(masterId);
                    // One master id is kept per index; a later row with the same index replaces
                    // the earlier one.
                    bitMstIdMap.put(bit, masterId);
                }
            }
            return ownerData;
        });
    }

    /**
     * Handles the popup and clear operations, which act on the chosen entity; without one, all
     * three are skipped.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        DynamicObject baseEntity = (DynamicObject) this.getModel().getValue(KEY_BD_ENTITY);
        if (null == baseEntity) {
            return;
        }
        String entity = baseEntity.getString("number");
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (OP_SELECT_ORG.equals(operateKey)) {
            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
            if (null == ctrlView) {
                return;
            }
            String viewNumber = ctrlView.getString("number");
            // Opens the organization list in multi-select mode, scoped by the control view's
            // number and tree type; the selection returns through closedCallBack under
            // CB_ACTION_SELECT_ORG.
            ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_org", true);
            parameter.setCustomParam("orgViewSchemeNumber", viewNumber);
            parameter.setCustomParam("orgFuncId", ctrlView.getString("treetype"));
            parameter.setCloseCallBack(new CloseCallBack(this, CB_ACTION_SELECT_ORG));
            this.getView().showForm(parameter);
        } else if (OP_SELECT_BD.equals(operateKey)) {
            ListShowParameter parameter = ShowFormHelper.createShowListForm(entity, true);
            // Use org id 0 is passed so the base data list is opened with that value rather than
            // the current user's organization.
            parameter.setUseOrgId(0L);
            parameter.setCloseCallBack(new CloseCallBack(this, CB_ACTION_SELECT_BD));
            this.getView().showForm(parameter);
        } else if (OP_CLEAR_ONE_BIT.equals(operateKey)) {
            clearUnCuOrgBit(entity);
        }
    }

    /**
     * Clears bits for the one organization row currently selected in the non-CU organization list;
     * entities not on the new model are refused with a tip, and service failures are logged and
     * shown as a tip.
     */
    private void clearUnCuOrgBit(String entity) {
        if (!BaseDataCommonService.isNewModel(entity)) {
            this.getView().showTipNotification("odl model does not need to clear bit data.");
            return;
        }
        BillList billList = this.getControl("uncuorgbilllist");
        ListSelectedRow rowInfo = billList.getCurrentSelectedRowInfo();
        Object pk = rowInfo.getPrimaryKeyValue();
        if (null == pk) {
            this.getView().showTipNotification("org`s id is null, abort clear operate.");
            return;
        }
        try {
            // The primary key is parsed from its string form, so a key that is not numeric throws
            // and ends in the catch block.
            Long orgStructureId = Long.valueOf(pk.toString());
            boolean success = new BaseDataMaintenanceService(entity).clearUnCuOrgBit(orgStructureId);
            if (success) {
                this.getView().showSuccessNotification("clear org bit success.");
            } else {
                this.getView().showTipNotification("clear org bit fail.");
            }
        } catch (Exception e) {
            logger.error("清除单个非CU组织位图失败", e);
            this.getView().showTipNotification("clear one un_cu_org`s bit fail.");
        }
    }

    /**
     * Clearing every non-CU organization's bits cannot be undone, so it first asks for
     * confirmation; the real work runs in confirmCallBack after a Yes.
     */
    private void showClearAllUnCuOrgBitConfirm(String entity) {
        if (!BaseDataCommonService.isNewModel(entity)) {
            this.getView().showTipNotification("odl model does not need to clear bit data.");
            return;
        }
        String msg = ResManager.loadKDString("将执行清除所有非CU组织位图数据，清除后将不可以恢复，是否执行？",
                "BaseDataOrgBitMaintenancePlugin_10", SYSTEM_TYPE, new Object[0]);
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(BTN_CLEAR_ALL_UN_CUBIT, this));
    }

    /**
     * Hands index generation and bit filling for new-model entities to the upgrade service in one
     * call; other entities only get a tip.
     */
    private void generateIndexAndFillBit(String entity) {
        if (BaseDataCommonService.isNewModel(entity)) {
            new BaseDataAutoUpgradeService().generateIndexAndFillBitData(entity);
            this.getView().showTipNotification("generate index and fill bit complete.");
        } else {
            this.getView().showTipNotification("odl model does not need to generate index and fill bit.");
        }
    }

    /**
     * Runs the clear-all only when the user answers Yes to the dialog raised with the matching
     * callback id; any other dialog or answer is ignored.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (MessageBoxResult.Yes == event.getResult()) {
            if (BTN_CLEAR_ALL_UN_CUBIT.equals(event.getCallBackId())) {
                this.clearAllUnCuOrgBit();
            }
        }
    }

    /**
     * Reads the entity again because the confirm dialog may close after the field has changed; a
     * missing entity shows a tip instead of clearing.
     */
    private void clearAllUnCuOrgBit() {
        DynamicObject baseEntity = (DynamicObject) this.getModel().getValue(KEY_BD_ENTITY);
        if (null == baseEntity) {
            String msg = ResManager.loadKDString("基础资料类型不存在。",
                    "BaseDataOrgBitMaintenancePlugin_11", SYSTEM_TYPE, new Object[0]);
            this.getView().showTipNotification(msg);
            return;
        }
        String entity = baseEntity.getString("number");
        try {
            boolean success = new BaseDataMaintenanceService(entity).clearAllUnCuOrgBit();
            if (success) {
                this.getView().showSuccessNotification("clear all uncu org bit success.");
            } else {
                this.getView().showTipNotification("clear all uncu org bit fail.");
            }
        } catch (Exception e) {
            logger.error("执行清除所有非CU组织位图数据异常...", e);
            this.getView().showTipNotification(ResManager.loadKDString("清除数据失败。",
                    "BaseDataOrgBitMaintenancePlugin_12", SYSTEM_TYPE, new Object[0]));
        }
    }

    /**
     * Routes picks from the popups to the entry grids of whichever tab is active; picks made while
     * any other tab is active, or an empty return, are dropped.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The return data is cast to a row collection, so every popup that uses this callback must
        // return one.
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) event.getReturnData();
        if (CollectionUtils.isEmpty(selectedRows)) {
            return;
        }
        Tab tab = getControl(KEY_TAP);
        String currentTab = tab.getCurrentTab();
        String actionId = event.getActionId();
        if (CB_ACTION_SELECT_ORG.equals(actionId) && KEY_TAP_ADD.equals(currentTab)) {
            this.fillSelectOrgEntry(KEY_ENTRY_ADD_ORG, "addorgid", "addorgnumber", "addorgname", selectedRows);
        } else if (CB_ACTION_SELECT_ORG.equals(actionId) && KEY_TAP_DEL.equals(currentTab)) {
            this.fillSelectOrgEntry(KEY_ENTRY_DEL_ORG, "delorgid", "delorgnumber", "delorgname", selectedRows);
        } else if (CB_ACTION_SELECT_BD.equals(actionId) && KEY_TAP_ADD.equals(currentTab)) {
            this.fillSelectBaseDataEntry(KEY_ENTRY_ADD_BIT, "addbdbitindex", "addbdnumber", "addbdname",
                    selectedRows);
        } else if (CB_ACTION_SELECT_BD.equals(actionId) && KEY_TAP_DEL.equals(currentTab)) {
            this.fillSelectBaseDataEntry(KEY_ENTRY_DEL_BIT, "delbitindex", "delbdnumber", "delbdname",
                    selectedRows);
        }
    }

    /**
     * Appends one row per picked organization, storing the id as a string; getSelectOrgIds parses
     * it back to a Long. Rows are appended without checking for ones already in the grid.
     */
    private void fillSelectOrgEntry(String entryKey, String orgIdKey, String numberKey, String nameKey,
                                    ListSelectedRowCollection selectedRows) {
        IDataModel model = this.getModel();
        DynamicObjectCollection collection = model.getEntryEntity(entryKey);
        EntryProp entryProp = (EntryProp) model.getDataEntityType().getProperty(entryKey);
        EntryType entryType = (EntryType) entryProp.getItemType();
        for (ListSelectedRow selectedRow : selectedRows) {
            DynamicObject org = new DynamicObject(entryType);
            org.set(orgIdKey, selectedRow.getPrimaryKeyValue().toString());
            org.set(numberKey, selectedRow.getNumber());
            org.set(nameKey, selectedRow.getName());
            collection.add(org);
        }
        // The entry cache and view are both updated so the new rows appear in the grid and stay in
        // the model.
        model.updateEntryCache(collection);
        this.getView().updateView(entryKey);
    }

    /**
     * Turns picked base data records into index rows: it looks up each record's bit index and adds
     * a row only for records that have one.
     */
    private void fillSelectBaseDataEntry(String entryKey, String bitKey, String numberKey, String nameKey,
                                         ListSelectedRowCollection selectedRows) {
        DynamicObject baseEntity = (DynamicObject) this.getModel().getValue(KEY_BD_ENTITY);
        if (null == baseEntity) {
            return;
        }
        String entity = baseEntity.getString("number");
        List<Long> dataIds = new ArrayList<>(selectedRows.size());
        // With more than MAX_SHOW_ROW_SIZE picks, only the first 10000 are looked up and added;
        // for example, 12000 picks give at most 10000 rows.
        int showRowSize = Math.min(selectedRows.size(), MAX_SHOW_ROW_SIZE);
        for (int i = 0; i < showRowSize; i++) {
            ListSelectedRow row = selectedRows.get(i);
            dataIds.add(Long.valueOf(row.getPrimaryKeyValue().toString()));
        }
        Map<Long, Integer> idIndexMap = new BaseDataCommonService().getBaseDataId2BitIndexMap(dataIds, entity);
        IDataModel model = this.getModel();
        DynamicObjectCollection collection = model.getEntryEntity(entryKey);
        EntryProp entryProp = (EntryProp) model.getDataEntityType().getProperty(entryKey);
        EntryType entryType = (EntryType) entryProp.getItemType();
        for (int i = 0; i < showRowSize; i++) {
            ListSelectedRow selectedRow = selectedRows.get(i);
            DynamicObject bd = new DynamicObject(entryType);
            // The map lookup uses the primary key as a Long object, so a key of another type finds
            // no index and that row is skipped.
            Long dataId = (Long) selectedRow.getPrimaryKeyValue();
            Integer bitIndex = idIndexMap.get(dataId);
            if (null != bitIndex) {
                bd.set(bitKey, bitIndex);
                bd.set(numberKey, selectedRow.getNumber());
                bd.set(nameKey, selectedRow.getName());
                collection.add(bd);
            }
        }
        model.updateEntryCache(collection);
        this.getView().updateView(entryKey);
    }

    /**
     * Reacts only to the first change in the set; a null new value returns early, so clearing
     * either field leaves the cached indexes and the list as they were.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        if (null == newValue) {
            return;
        }
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        if (KEY_BD_ENTITY.equals(propertyName)) {
            DynamicObject bdType = (DynamicObject) newValue;
            String entity = bdType.getString("number");
            if (StringUtils.isEmpty(entity)) {
                return;
            }
            this.getView().setVisible(Boolean.TRUE, new String[]{"contentpanelap", "operatepanel"});
            // Switching entity empties all four add/delete grids and resets the non-CU list, since
            // their rows belong to the previous entity.
            clearEntry();
            Tab tab = this.getControl(KEY_TAP);
            tab.activeTab(KEY_TAP_QUERY);
            // Net effect: the add and delete buttons are hidden, and clear-cache and query are
            // visible, matching the query tab made active just above.
            this.getView().setVisible(Boolean.FALSE, BTN_BIT_ADD, BTN_CLEAR_CACHE, BTN_BIT_DEL);
            this.getView().setVisible(Boolean.TRUE, BTN_CLEAR_CACHE, BTN_BIT_QUERY);
            BillList billList = this.getControl(KEY_BILL_LIST);
            // The list is pointed at the new entity's form and entity ids before re-caching, so
            // the refresh queries the right table with the right bit filter.
            billList.changeBillFormId(entity);
            billList.setEntityId(entity);
            billList.setBillFormId(entity);
            Object value = this.getModel().getValue(KEY_ORG);
            this.cacheOrgBitIndexes((DynamicObject) value, entity);
            billList.clearSelection();
            billList.refresh();
        } else if (KEY_ORG.equals(propertyName)) {
            DynamicObject entityType = (DynamicObject) this.getModel().getValue(KEY_BD_ENTITY);
            // With no entity chosen yet an empty entity name is passed on, and whatever index
            // query it leads to is left to the query engine.
            String entity = null == entityType ? StringUtils.getEmpty() : entityType.getString("number");
            this.cacheOrgBitIndexes((DynamicObject) newValue, entity);
            BillList billList = this.getControl(KEY_BILL_LIST);
            billList.clearSelection();
            billList.refresh();
        }
    }

    /**
     * Stores the organization's usable indexes as JSON in the page cache so the list filter and
     * count query can read them on later requests. A null organization stores an empty list; a
     * query failure is logged and also leaves an empty list.
     */
    private void cacheOrgBitIndexes(DynamicObject org, String entity) {
        if (org == null) {
            this.getPageCache().putBigObject(CACHE_BIT_INDEXES, SerializationUtils.toJsonString(Collections.emptyList()));
            return;
        }
        List<Integer> indexes = new ArrayList<>(16);
        try {
            indexes.addAll(BaseDataUseRelQueryEngine.getUseBaseDataIndexByOrgId((Long) org.getPkValue(), entity));
        } catch (Exception e) {
            logger.error("查询位图数据异常", e);
        }
        this.getPageCache().putBigObject(CACHE_BIT_INDEXES, SerializationUtils.toJsonString(indexes));
    }

    /**
     * Deletes every row from all four add/delete entry grids and empties the non-CU organization
     * list, when that list exists.
     */
    private void clearEntry() {
        IDataModel model = this.getModel();
        model.deleteEntryData(KEY_ENTRY_ADD_ORG);
        model.deleteEntryData(KEY_ENTRY_ADD_BIT);
        model.deleteEntryData(KEY_ENTRY_DEL_ORG);
        model.deleteEntryData(KEY_ENTRY_DEL_BIT);
        BillList unCuOrgBillList = this.getControl("uncuorgbilllist");
        if (null != unCuOrgBillList) {
            unCuOrgBillList.clearSelection();
            unCuOrgBillList.clearEntryState();
            unCuOrgBillList.clearData();
        }
    }

    /**
     * Shows only the buttons that belong to the chosen tab; any tab not named here, such as the
     * fill tab, shows the fill button and hides the progress bar.
     */
    public void tabSelected(TabSelectEvent event) {
        String tabKey = event.getTabKey();
        if (KEY_TAP_ADD.equals(tabKey)) {
            this.getView().setVisible(Boolean.FALSE, BTN_CLEAR_CACHE, BTN_BIT_QUERY, BTN_BIT_DEL, BTN_CLEAR_ALL_UN_CUBIT);
            this.getView().setVisible(Boolean.TRUE, BTN_BIT_ADD);
        } else if (KEY_TAP_DEL.equals(tabKey)) {
            this.getView().setVisible(Boolean.FALSE, BTN_BIT_ADD, BTN_BIT_QUERY, BTN_CLEAR_CACHE
                    , BTN_CLEAR_ALL_UN_CUBIT);
            this.getView().setVisible(Boolean.TRUE, BTN_BIT_DEL);
        } else if (KEY_TAP_QUERY.equals(tabKey)) {
            this.getView().setVisible(Boolean.FALSE, BTN_BIT_ADD, BTN_CLEAR_CACHE, BTN_BIT_DEL, BTN_CLEAR_ALL_UN_CUBIT);
            this.getView().setVisible(Boolean.TRUE, BTN_CLEAR_CACHE, BTN_BIT_QUERY);
        } else if (KEY_TAP_CLEAR.equals(tabKey)) {
            this.getView().setVisible(Boolean.FALSE, BTN_BIT_ADD, BTN_CLEAR_CACHE, BTN_BIT_DEL,
                    BTN_CLEAR_CACHE, BTN_BIT_QUERY);
            this.getView().setVisible(Boolean.TRUE, BTN_CLEAR_ALL_UN_CUBIT);
            // Opening the clear tab reloads the non-CU organization list for the current entity's
            // control view.
            this.loadUnCuOrgBillList();
        } else {
            this.getView().setVisible(Boolean.FALSE, BTN_BIT_ADD, BTN_CLEAR_CACHE, BTN_BIT_DEL, BTN_BIT_QUERY
                    , KEY_FILL_PROGRESS, BTN_CLEAR_ALL_UN_CUBIT);
            this.getView().setVisible(Boolean.TRUE, BTN_BIT_FILL);
        }
    }

    /**
     * Filters the non-CU list to organizations in the entity's control view and refreshes it; with
     * no list, entity or control view it leaves the list untouched.
     */
    private void loadUnCuOrgBillList() {
        BillList unCuOrgBillList = this.getControl("uncuorgbilllist");
        if (null == unCuOrgBillList) {
            return;
        }
        DynamicObject baseEntity = (DynamicObject) this.getModel().getValue(KEY_BD_ENTITY);
        if (null == baseEntity) {
            return;
        }
        String entity = baseEntity.getString("number");
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (null == ctrlView) {
            return;
        }
        FilterParameter parameter = unCuOrgBillList.getQueryFilterParameter();
        parameter.setFilter(new QFilter("view", "=", ctrlView.getPkValue()));
        unCuOrgBillList.clearSelection();
        unCuOrgBillList.refresh();
    }

    /**
     * Builds the filter from the cached JSON; both an empty cache and a null cache give an "in"
     * filter over an empty list.
     */
    private QFilter getBitFilter() {
        String value = this.getPageCache().getBigObject(CACHE_BIT_INDEXES);
        if (StringUtils.isEmpty(value)) {
            return new QFilter("bitindex", "in", Collections.emptyList());
        }
        List<?> bitIndexes = SerializationUtils.fromJsonStringToList(value, Integer.class);
        return new QFilter("bitindex", "in", bitIndexes);
    }

    /**
     * Non-static so it can call the outer plugin's getBitFilter and read the same page cache as
     * the list query.
     */
    class ListDataProviderImpl extends ListDataProvider {

        /**
         * Adds the bit filter to the copied filters before counting, so the total matches the
         * filtered list rows.
         */
        public int getRealCount() {
            QueryBuilder queryBuilder = getQueryBuilder();
            QFilter bitFilter = getBitFilter();
            List<QFilter> filters = new ArrayList<>(Arrays.asList(queryBuilder.getFilters()));
            filters.add(bitFilter);
            queryBuilder.setFilters(filters.toArray(new QFilter[0]));
            return CountQuery.getCount(queryBuilder);
        }

        @Override
        public void setQueryBuilder(QueryBuilder queryBuilder) {
            // Turns off the exceed-max-count flag before the builder is stored.
            queryBuilder.setExceedMaxCount(false);
            super.setQueryBuilder(queryBuilder);
        }
    }

    /**
     * Static and holding its own model reference, so it reads the entity field directly when each
     * query is built.
     */
    static class UnCuOrgListDataProvider extends ListDataProvider {

        private IDataModel model;

        UnCuOrgListDataProvider(IDataModel model) {
            this.model = model;
        }

        /**
         * Adds a filter on the entity's control view to every query; without an entity or control
         * view the builder is stored unchanged apart from the max-count flag.
         */
        @Override
        public void setQueryBuilder(QueryBuilder queryBuilder) {
            queryBuilder.setExceedMaxCount(false);
            DynamicObject baseEntity = (DynamicObject) this.model.getValue(KEY_BD_ENTITY);
            if (null == baseEntity) {
                super.setQueryBuilder(queryBuilder);
                return;
            }
            String entity = baseEntity.getString("number");
            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
            if (null == ctrlView) {
                super.setQueryBuilder(queryBuilder);
                return;
            }
            List<QFilter> filters = new ArrayList<>(Arrays.asList(queryBuilder.getFilters()));
            filters.add(new QFilter("view", "=", ctrlView.getPkValue()));
            queryBuilder.setFilters(filters.toArray(new QFilter[0]));
            super.setQueryBuilder(queryBuilder);
        }
    }

}
