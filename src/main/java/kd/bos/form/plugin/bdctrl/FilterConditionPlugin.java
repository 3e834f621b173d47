/*
 * Manages the saved filter schemes (bd_filtercondition) of one entity, whose number the parent
 * view passes as the custom parameter "entityNumber". A tree lists the schemes under a synthetic
 * "-1" root, and a filter grid edits the conditions of the selected node; a scheme not yet saved
 * sits in the tree under the temporary id "0". beforeItemClick checks each toolbar click against
 * the tree selection, then itemClick runs new, save, delete (after a confirm dialog) or return of
 * the selected id to the parent view. On opening, afterCreateNewData builds the tree and
 * afterBindData loads the scheme id passed in, or starts a new one if none was passed. The search
 * box cycles through name matches, using two page-cache entries keyed by the page id.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Handles tree node clicks, Enter in the search box and the delete confirmation here; toolbar
 * clicks arrive through the item click hooks inherited from AbstractFormPlugin.
 */
public class FilterConditionPlugin extends AbstractFormPlugin implements RowClickEventListener,
        TreeNodeClickListener, IConfirmCallBack, SearchEnterListener {
    /**
     * Entity key used for every load, query, save and delete of a scheme.
     */
    private static final String ENTITY_FILTER_CONDITION = "bd_filtercondition";
    private static final String TREE_VIEW = "treeView";
    /**
     * Id of the synthetic "All" root node; setFilterCondition compares it numerically as -1.
     */
    private static final String ROOT_ID = "-1";
    /**
     * Id given to the unsaved scheme node; saveFilterCondition and getFilterCondition treat the
     * numeric 0 as having no stored record.
     */
    private static final String NEW_TEMP_ID = "0";
    /**
     * Serves as the custom-parameter key that carries a scheme id between the parent and this
     * view, and as the scheme property that holds the serialized condition JSON.
     */
    private static final String FILTER_CONDITION = "filterCondition";
    private static final String ENTITY_NUMBER = "entityNumber";
    private static final String ENTITY_ID = "entityId";
    private static final String FILTER_GRID = "filterGrid";
    private static final String BTN_RETURN = "btn_return";
    private static final String BTN_NEW = "btn_addnew";
    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_DEL = "btn_delete";
    private static final String DELETE_CONFIRM = "filterConditionDeleteConfirm";
    /**
     * The page id is prefixed to this and SEARCH_TEXT, so each page keeps its own search position.
     */
    private static final String SEARCH_ID = "preSearchConditionId";
    private static final String SEARCH_TEXT = "preSearchConditionText";
    /**
     * If the parent passes any value under this key, afterBindData disables the return button.
     */
    private static final String BILL_STATUS = "bill_status";
    private static final String CREATOR = "creator";
    private static final String OPERATION_DELETE = "delete";
    private static final String OPERATION_SAVE = "save";
    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        final TreeView treeView = this.getControl(TREE_VIEW);
        treeView.addTreeNodeClickListener(this);
        final Search search = this.getControl("searchAp");
        search.addEnterListener(this);
        // Registers for clicks from the toolbar and the return button, so beforeItemClick and
        // itemClick receive them.
        addItemClickListeners("toolbarap", "btn_return");
    }

    /**
     * 事件触发之前判断
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        final String itemClick = evt.getItemKey();
        final TreeView treeView = this.getControl(TREE_VIEW);
        // Only the first selected id is used; loadFilterConditionTree sets the tree to single
        // selection.
        final List<String> selectedNodeIds = treeView.getTreeState().getSelectedNodeId();
        final List<String> keyNeedValidateSelected = Arrays.asList(BTN_SAVE, BTN_DEL, BTN_RETURN);
        // 保存、删除、返回按钮选中了需要校验是否选中了有效的树节点
        if (keyNeedValidateSelected.contains(itemClick)) {
            // Save, delete and return are cancelled when nothing is selected or when the "All"
            // root is selected.
            if (CollectionUtils.isEmpty(selectedNodeIds) || ROOT_ID.equals(selectedNodeIds.get(0))) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择一个方案。",
                        "FilterConditionPlugin_0", "bos-bd-formplugin"));
                return;
            } else if (!BTN_SAVE.equals(itemClick) && NEW_TEMP_ID.equals(selectedNodeIds.get(0))) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先保存方案。",
                        "FilterConditionPlugin_1", "bos-bd-formplugin"));
                return;
            }
        }
        // 删除时，如果选择方案已经被引用，则提示不能删除。
        if (BTN_DEL.equals(itemClick)) {
            // By this point the id is neither missing, "-1" nor "0", so it parses to a stored
            // scheme id. A scheme that is still referenced blocks the delete.
            final boolean isRel = isFilterConditionRel(Long.valueOf(selectedNodeIds.get(0)));
            if (isRel) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("过滤方案已经被引用，不能删除。",
                        "FilterConditionPlugin_2", "bos-bd-formplugin"));
                return;
            }
        }
        // 保存时，校验方案名称、条件及过滤方案
        if (BTN_SAVE.equals(itemClick)) {
            // Validation may cancel the event, and then itemClick never runs the save.
            beforeSaveItemClick(evt);
        }
    }

    /**
     * 点击保存按钮前进行的操作
     * @param evt
     */
    private void beforeSaveItemClick(BeforeItemClickEvent evt) {
        final Object nameValue = this.getModel().getValue("name");
        final String name = nameValue == null ? null : String.valueOf(nameValue);
        // A null name and an empty string both cancel the save.
        if (StringUtils.isEmpty(name)) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请填写“过滤方案名称”。",
                    "FilterConditionPlugin_3", "bos-bd-formplugin"));
            return;
        }
        final FilterCondition filter = getFilterControl();
        if (CollectionUtils.isEmpty(filter.getFilterRow())) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请添加条件。",
                    "FilterConditionPlugin_4", "bos-bd-formplugin"));
        }
        // Builds the filter against the metadata of the parent's entity. Any exception thrown
        // while building cancels the save and shows that exception's message.
        try {
            final String entityId =
                    (String)this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
            final MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityId);
            final FilterBuilder filterBuilder = new FilterBuilder(entityType, filter);
            // 验证过滤器方案
            filterBuilder.buildFilter();
        } catch (Exception e) {
            evt.setCancel(true);
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * 过滤方案是否被使用
     * @param filterConditionId
     * @return
     */
    private boolean isFilterConditionRel(Long filterConditionId) {
        // The scheme counts as referenced when any row of t_bd_autoAssign_assignOrg has it in
        // fFilterCondition. ResultSet::next yields true once one row exists, so the result means
        // "at least one reference".
        final String sql = "select fid from t_bd_autoAssign_assignOrg where fFilterCondition = ?;";
        final boolean isExist =
                DB.query(DBRoute.base, sql, new Object[] {filterConditionId}, ResultSet::next);
        return isExist;
    }

    /**
     * 工具栏按钮事件
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemClick = evt.getItemKey();
        // Runs only for clicks that beforeItemClick did not cancel; keys without a case are
        // ignored.
        switch (itemClick) {
            case BTN_RETURN:
                returnFilterConditionToParent();
                break;
            case BTN_NEW:
                newFilterCondition();
                break;
            case BTN_SAVE:
                saveFilterCondition();
                break;
            case BTN_DEL:
                beforeDeleteFilterCondition();
                break;
            default:
                break;
        }
    }

    /**
     * 删除方案回调
     * @param event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Reacts only to the delete dialog's callback id and a Yes result; any other close does
        // nothing.
        if (DELETE_CONFIRM.equals(event.getCallBackId())
                && MessageBoxResult.Yes.equals(event.getResult())) {
            // Whatever the delete's outcome, the name and grid are then cleared and a fresh "0"
            // node is added and focused, so the form shows a new scheme.
            deleteFilterCondition();
            this.getModel().setValue("name", "");
            final FilterGrid filterGrid = this.getView().getControl(FILTER_GRID);
            filterGrid.SetValue(new ArrayList(1));
            newFilterCondition();
        }
    }

    /**
     * 删除方案提示
     */
    private void beforeDeleteFilterCondition() {
        final String showMsg = ResManager.loadKDString("确认删除过滤方案？",
                "FilterConditionPlugin_5", "bos-bd-formplugin");
        // The listener carries DELETE_CONFIRM as its callback id so confirmCallBack can recognise
        // this dialog.
        this.getView().showConfirm(showMsg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(DELETE_CONFIRM, this));
    }

    /**
     * 删除方案
     */
    private void deleteFilterCondition() {
        final TreeView treeView = this.getControl(TREE_VIEW);
        final List<String> nodeIds = treeView.getTreeState().getSelectedNodeId();
        final long filterCondition = Long.parseLong(nodeIds.get(0));
        // 新增的方案也需要支持删除，此处加以过滤
        if (filterCondition == 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                    "FilterConditionPlugin_6", "bos-bd-formplugin"));
            loadFilterConditionTree();
            return;
        }
        // Otherwise the "delete" operation runs on the stored record by primary key. On failure
        // the operation result is shown and the tree is not rebuilt.
        final OperationResult result =
                OperationServiceHelper.executeOperate(OPERATION_DELETE, ENTITY_FILTER_CONDITION,
                        new Object[] {filterCondition}, OperateOption.create());
        if (result.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                    "FilterConditionPlugin_6", "bos-bd-formplugin"));
            loadFilterConditionTree();
            return;
        } else {
            this.getView().showOperationResult(result);
        }
    }

    /**
     * 保存方案
     */
    private void saveFilterCondition() {
        final FilterCondition filter = getFilterControl();
        // The grid's condition is stored as a JSON string; setFilterCondition turns it back into a
        // FilterCondition with fromJsonString.
        final String filterCondition = SerializationUtils.toJsonString(filter);
        final TreeView treeView = this.getControl(TREE_VIEW);
        final List<String> selectedNodeIds = treeView.getTreeState().getSelectedNodeId();
        final String entityId =
                (String)this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        // 尝试获取现有数据
        DynamicObject filterConditionObj;
        // No selection, or the "0" node, creates a new record. Any other id loads the stored
        // record with the listed fields plus the base fields that buildSelectFields adds.
        if (CollectionUtils.isEmpty(selectedNodeIds)
                || Long.valueOf(selectedNodeIds.get(0)).equals(0L)) {
            filterConditionObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_FILTER_CONDITION);
        } else {
            final Long filterConditionId = Long.valueOf(selectedNodeIds.get(0));
            final String selectProps = buildSelectFields(
                    Arrays.asList("id", "name", FILTER_CONDITION, CREATOR, ENTITY_ID));
            filterConditionObj = BusinessDataServiceHelper.loadSingle(ENTITY_FILTER_CONDITION,
                    selectProps, new QFilter[] {new QFilter("id", "=", filterConditionId)});
        }
        // 过滤方案字段赋值
        filterConditionObj.set("name", this.getModel().getValue("name"));
        filterConditionObj.set(FILTER_CONDITION, filterCondition);
        // 创建人设为当前用户
        filterConditionObj.set(CREATOR, BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(),"bos_user"));
        // The stored entity number is what loadFilterConditionTree and search filter on, so the
        // scheme shows up only for this entity.
        filterConditionObj.set(ENTITY_ID, entityId); // 关联当前父页面的实体

        DynamicObject[] filterConditionArr = new DynamicObject[1];
        filterConditionArr[0] = filterConditionObj;
        // The save operation takes an array; here it always holds exactly one record.
        final OperationResult result = OperationServiceHelper.executeOperate(OPERATION_SAVE,
                ENTITY_FILTER_CONDITION, filterConditionArr, OperateOption.create());
        if (result.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                    "FilterConditionPlugin_7", "bos-bd-formplugin"));
            // The tree is rebuilt first, and only then is the first saved primary key loaded and
            // focused, so a new scheme's "0" node gives way to its stored node.
            loadFilterConditionTree();
            final List<Object> successPkIds = result.getSuccessPkIds();
            if (!CollectionUtils.isEmpty(successPkIds)) {
                setFilterCondition(Long.valueOf(successPkIds.get(0).toString()));
            }
        } else {
            this.getView().showOperationResult(result);
        }
    }

    /**
     * 构建查询字段。
     * 
     * @param fields
     *            原始字段集合
     * @return 将所需要的基础字段（id、parent、longnumber）加入到原始字段集合，再用“,”分割
     */
    private String buildSelectFields(Collection<String> fields) {
        // The HashSet drops duplicates, so a field the caller already passes, such as "id",
        // appears only once. For ["id","name"] the result joins {id, name, parent, longnumber}
        // with commas, in hash-set order rather than a fixed order.
        final Set<String> fieldSet = new HashSet<>(fields);
        fieldSet.addAll(Arrays.asList("id", "parent", "longnumber"));
        return String.join(String.valueOf(','), fieldSet);
    }

    /**
     * 新建方案
     */
    private void newFilterCondition() {
        final TreeView treeView = this.getControl(TREE_VIEW);
        // Adds a node with parent "-1" and id "0", then expands the root and focuses the new node
        // so it counts as the selection.
        final TreeNode newNode = new TreeNode(ROOT_ID, NEW_TEMP_ID,
                ResManager.loadKDString("新建方案", "FilterConditionPlugin_8", "bos-bd-formplugin"),
                false);
        // 将新建方案加入树中，并选中该方案节点。
        treeView.addNode(newNode);
        treeView.expand(ROOT_ID);
        treeView.focusNode(newNode);
        // Clears the name and resets the grid with an empty list, so the new scheme starts with no
        // conditions.
        this.getModel().setValue("name", null);
        final FilterGrid filterGrid = this.getView().getControl(FILTER_GRID); // 实际是控件，而不是表格
        filterGrid.SetValue(new ArrayList(1));
    }

    /**
     * 返回方案到父页面
     */
    private void returnFilterConditionToParent() {
        final IFormView parentView = this.getView().getParentView();
        // Without a parent view the click does nothing.
        if (null != parentView) {
            final TreeView treeView = this.getControl(TREE_VIEW);
            final List<String> nodeIds = treeView.getTreeState().getSelectedNodeId();
            // beforeItemClick already rejects an empty selection; this check covers the same case
            // on this path.
            if (CollectionUtils.isEmpty(nodeIds)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一个方案。",
                        "FilterConditionPlugin_0", "bos-bd-formplugin"));
                return;
            }
            final Long filterConditionId = Long.valueOf(nodeIds.get(0));
            // The selected id is written into the show parameter under FILTER_CONDITION, and the
            // whole parameter goes back to the parent before this view closes.
            this.getView().getFormShowParameter().setCustomParam(FILTER_CONDITION, filterConditionId);
            this.getView().returnDataToParent(this.getView().getFormShowParameter());
            this.getView().close();
        }
    }

    /**
     * 绑定数据前，为过滤控件设置实体编码
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        final String entityId =
                (String)this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        final FilterGrid filterGrid = this.getControl(FILTER_GRID);
        // Points the grid at the entity the parent passed, the same entity that
        // beforeSaveItemClick builds the filter against.
        filterGrid.setEntityNumber(entityId);// 过滤设置参数
    }

    /**
     * 在实体数据对象被创建后被触发；加载方案树并设置方案名称
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        loadFilterConditionTree();
        // 父页面传入以前选择的方案id
        final Long filterConditionKey =
                (this.getView().getFormShowParameter().getCustomParam(FILTER_CONDITION) instanceof Long)
                        ? (Long)this.getView().getFormShowParameter().getCustomParam(FILTER_CONDITION)
                        : null;
        final DynamicObject filterConditionObj = getFilterCondition(filterConditionKey);
        if (null != filterConditionObj) {
            // Only the name is set here; afterBindData later fills the grid and focuses the tree
            // node through setFilterCondition.
            this.getModel().setValue("name", filterConditionObj.get("name"));
        }
    }

    /**
     * 加载树
     */
    private void loadFilterConditionTree() {
        // 清空树并生成根节点
        final TreeView treeView = this.getControl(TREE_VIEW);
        // Clearing the tree also removes any temporary "0" node.
        treeView.deleteAllNodes();
        final TreeNode rootNode =
                new TreeNode("", ROOT_ID, ResManager.loadKDString("全部", "FilterConditionPlugin_9", "bos-bd-formplugin"), true);
        final String entityId =
                (String)this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        // 加载方案列表
        final DynamicObjectCollection filterConditions = QueryServiceHelper.query(ENTITY_FILTER_CONDITION,
                "id,name,filtercondition", new QFilter[] {new QFilter("entityId", "=", entityId)}, "name");
        for (DynamicObject filterCondition : filterConditions) {
            final String name = filterCondition.getString("name");
            final TreeNode treeNode = new TreeNode();
            // Node ids are the string forms of the record ids; treeNodeClick parses them back to
            // Long.
            treeNode.setId(String.valueOf(filterCondition.getLong("id")));
            treeNode.setText(name);
            treeNode.setParentid(ROOT_ID);
            rootNode.addChild(treeNode);
        }
        // 将生成的根节点展示到树，并展开该根节点；如果此时还有中间态的节点，将被覆盖
        treeView.addNode(rootNode);
        treeView.setRootVisible(true);
        // 树不支持多选
        treeView.setMulti(false);
        treeView.expand(ROOT_ID);
        // 添加了这行代码，才能加载树
        treeView.queryTreeNodeChildren("", rootNode.getId());
        // 发送到client端，要展示主页面的树，需要发送主页面的view给client端
        this.getView().sendFormAction(treeView.getView());
    }

    /**
     * 绑定数据后，加载传入的方案；无方案时新建方案
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 父页面传入以前选择的方案id
        final Long filterConditionKey =
                (this.getView().getFormShowParameter().getCustomParam(FILTER_CONDITION) instanceof Long)
                        ? (Long)this.getView().getFormShowParameter().getCustomParam(FILTER_CONDITION)
                        : null;
        // With no scheme passed in, the form opens on a new temporary scheme.
        if (null == filterConditionKey) {
            newFilterCondition();
        }
        
        // Also runs when the key is null: Objects.equals(-1L, null) is false and
        // getFilterCondition(null) returns null, so setFilterCondition returns without changing
        // anything.
        setFilterCondition(filterConditionKey);
        // 传入了单据状态时，禁用返回按钮
        Object billStatus = this.getView().getFormShowParameter().getCustomParam(BILL_STATUS);
        if (null != billStatus) {
            this.getView().setEnable(false, BTN_RETURN);
        }
    }

    /**
     * 方案树点击节点时，加载方案内容。 <br>
     *
     * @param filterConditionKey
     *            过滤方案id
     */
    private void setFilterCondition(Long filterConditionKey) {
        // Selecting the "All" root clears the name, gives the grid an empty FilterCondition and
        // refocuses the root.
        if (Objects.equals( Long.valueOf(ROOT_ID), filterConditionKey)) { // -1 全部 filterCondition节点
            this.getModel().setValue("name", null);
            final FilterGrid filterGrid = this.getView().getControl(FILTER_GRID); // 实际是控件，而不是表格
            filterGrid.SetValue(new FilterCondition());
            final TreeView treeView = this.getControl(TREE_VIEW);
            treeView.focusNode(new TreeNode("", ROOT_ID,
                    ResManager.loadKDString("全部", "FilterConditionPlugin_9", "bos-bd-formplugin")));
            return;
        }
        // A null id, 0 or an id with no stored record leaves the form unchanged.
        final DynamicObject filterConditionObj = getFilterCondition(filterConditionKey);
        if (null == filterConditionObj) {
            return;
        }
        // 读方案：设置内容
        final String filterConditionStr = filterConditionObj.getString(FILTER_CONDITION);
        FilterCondition filterCondition = null;
        // A blank stored condition leaves the grid's current content in place; only the name and
        // the focus change.
        if (!StringUtils.isBlank(filterConditionStr)) {
            filterCondition = SerializationUtils.fromJsonString(filterConditionStr, FilterCondition.class);
        }
        if (filterCondition != null) {
            final FilterGrid filterGrid = this.getView().getControl(FILTER_GRID); // 实际是控件，而不是表格
            filterGrid.SetValue(filterCondition);
        }
        // 设置方案名称
        final OrmLocaleValue filterConditionName =
                (OrmLocaleValue)filterConditionObj.getLocaleString("name");
        this.getModel().setValue("name", filterConditionName);
        // 从树中选中方案
        final TreeView treeView = this.getControl(TREE_VIEW);
        // The node is rebuilt under parent "-1" with the scheme id so that focusNode selects the
        // matching node in the tree.
        final TreeNode node = new TreeNode(ROOT_ID, filterConditionKey.toString(),
                String.valueOf(filterConditionName), false);
        treeView.focusNode(node);
    }

    /**
     * 获取方案内容
     * 
     * @return 过滤方案<bd_filtercondition>
     */
    private DynamicObject getFilterCondition(Long filterConditionKey) {
        // null and 0 both mean there is no stored scheme to load.
        if (null == filterConditionKey || filterConditionKey.equals(0L)) {
            return null;
        }
        // 尝试获取现有数据
        final DynamicObjectType filterConditionMeta =
                (DynamicObjectType)EntityMetadataCache.getDataEntityType(ENTITY_FILTER_CONDITION);
        // Loads the full record by primary key with the cached entity metadata; a null or empty
        // result gives null.
        final DynamicObject[] arr = BusinessDataServiceHelper
                .load(new Object[] {filterConditionKey}, filterConditionMeta);
        if (null == arr || arr.length == 0) {
            return null;
        }
        final DynamicObject filterConditionObj = arr[0];
        return filterConditionObj;
    }

    /**
     * 获取当前选择的过滤条件
     * 
     * @return 过滤条件,示例 ： <br>
     *         { "filterRow": [ {"leftBracket":"","leftField":"","filterOper":"","rightField":"",
     *         "rightBracket":"","valueFrom":"","valueList":"","valueTo":"","formlabel":""}],
     *         "filterTitle": {"currentsplit": "1","filterTxt":
     *         "1:sonFid--30523503251605075815:sonNumber--1"} }
     */
    private FilterCondition getFilterControl() {
        final FilterGrid filterGrid = this.getView().getControl(FILTER_GRID); // 实际是控件，而不是表格
        // Reads the condition from the grid's current state, so save and validation see the user's
        // unsaved edits.
        final FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        return filterGridState.getFilterCondition();
    }

    /**
     * 树节点选中事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        final Object nodeId = evt.getNodeId();
        // The node id is compared as an Object with "0"; the temporary node clears the form
        // because there is nothing stored to load.
        if (NEW_TEMP_ID.equals(nodeId)) {
            // 新建方案时为节点编号设定一个临时编号，在此判断
            this.getModel().setValue("name", null);
            final FilterGrid filterGrid = this.getView().getControl(FILTER_GRID); // 实际是控件，而不是表格
            filterGrid.SetValue(new ArrayList(1));
            return;
        }
        // Every other id is parsed, including the root "-1", which setFilterCondition handles
        // separately.
        final Long filterCondition = Long.valueOf(nodeId.toString());
        setFilterCondition(filterCondition);
    }

    /**
     * 搜索事件
     */
    @Override
    public void search(SearchEnterEvent event) {
        final String text = event.getText();
        // The search matches a name substring across the schemes for the current entity.
        final String entityId =
                (String)this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        // The text is wrapped for a LIKE match, so "abc" becomes "%abc%". No sort order is given,
        // so the match order is whatever the query returns.
        final DynamicObjectCollection filterConditionCol =
                QueryServiceHelper.query(ENTITY_FILTER_CONDITION, "id,name",
                new QFilter[] {new QFilter("name", "like", "%" + text + "%"),
                        new QFilter("entityId", "=", entityId)});
        final TreeView treeView = this.getView().getControl(TREE_VIEW);
        // The number of matches decides the behaviour: none refocuses the root, one selects that
        // scheme, and more step through the matches.
        switch (filterConditionCol.size()) {
            case 0:
                // 选中“全部”
                treeView.focusNode(new TreeNode("", ROOT_ID, ResManager.loadKDString("全部", "FilterConditionPlugin_9", "bos-bd-formplugin")));
                this.getView().showTipNotification(ResManager.loadKDString("方案不存在。",
                        "FilterConditionPlugin_10", "bos-bd-formplugin"));
                break;
            case 1:
                // With a single match the node is focused and its content is loaded, as in the
                // multi-match branch.
                treeView.focusNode(new TreeNode(ROOT_ID, filterConditionCol.get(0).getString("id"),
                        filterConditionCol.get(0).getString("name")));
                // This branch and the no-match branch leave the page cache as it was; only the
                // multi-match branch records its position.
                treeView.treeNodeClick(ROOT_ID, filterConditionCol.get(0).getString("id"));
                break;
            default:
                // Starts at the first match unless the same text was searched last time.
                int index = 0;
                final String preSearchConditionId =
                        this.getPageCache().get(this.getPageCache().getPageId() + SEARCH_ID);
                final String preSearchConditionText =
                        this.getPageCache().get(this.getPageCache().getPageId() + SEARCH_TEXT);
                // 如果搜索字符一样，则显示下一条记录，否则重新显示第一条
                if (StringUtils.isNotEmpty(preSearchConditionText)
                        && preSearchConditionText.equals(text)) {
                    // Finds the previous match and moves one past it; if the previous match was
                    // last, index stays 0 and the search wraps. With matches A, B, C: previous A
                    // gives B, previous C gives A.
                    for (int i = 0; i < filterConditionCol.size(); i++) {
                        final DynamicObject filterCondition = filterConditionCol.get(i);
                        final String filterConditionId = filterCondition.getString("id");
                        // 上次选中的是最后一条时，不再后移
                        if (preSearchConditionId.equals(filterConditionId)
                                && i < filterConditionCol.size() - 1) {
                            index = i + 1;
                        }
                    }
                }
                
                final String filterConditionId = filterConditionCol.get(index).getString("id");
                final String filterConditionName = filterConditionCol.get(index).getString("name");
                treeView.focusNode(new TreeNode(ROOT_ID, filterConditionId, filterConditionName));
                treeView.treeNodeClick(ROOT_ID, filterConditionId);
                // Stores the chosen id and the text under page-id-prefixed keys, so the next Enter
                // with the same text moves on to the following match.
                this.getPageCache().put(this.getPageCache().getPageId() + SEARCH_ID,
                        filterConditionId);
                this.getPageCache().put(this.getPageCache().getPageId() + SEARCH_TEXT, text);
                break;
        }

    }
}
