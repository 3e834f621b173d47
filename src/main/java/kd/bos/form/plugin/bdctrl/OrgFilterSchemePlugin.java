/*
 * Drives a form for browsing, creating, editing, searching and deleting organization filter
 * schemes that belong to one entity number, which the opening form passes in its custom params. A
 * tree lists the saved schemes under a root node. Clicking a node pushes that scheme into the bill
 * model and rebuilds the filter grid from the scheme's serialized condition. On save, the grid's
 * condition is written back as JSON, and an operate-option flag tells afterDoOperation whether to
 * add or update the tree node. Pressing Enter in the search box repeatedly steps through name
 * matches held in the page cache. Organizations are picked in an org list dialog, and its closed
 * callback appends the picked orgs as entry rows.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.Save;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 组织过滤方案的界面插件。
 */
public class OrgFilterSchemePlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {
    /**
     * Scheme entity; every query against it is narrowed to the entityid taken from the
     * ENTITY_NUMBER custom param.
     */
    private static final String ENTITY_ORG_FILTER_SCHEME = "bd_org_filterscheme";
    private static final String ENTITY_ORG = "bos_org";
    private static final String TAB = "tabap";
    private static final String BTN_RETURN = "btn_return";
    private static final String BTN_NEW = "btn_addnew";
    private static final String BTN_SAVE = "bar_save";
    private static final String BTN_DELETE = "bar_delete";
    private static final String TREE_VIEW = "treeviewap";
    private static final String FILTER_GRID = "filtergrid";
    private static final String SEARCH_AP = "searchap";
    private static final String ENTRYENTITY = "entryentity";
    // 方案字段
    private static final String PROP_NAME = "name";
    private static final String PROP_ENTITY_ID = "entityid";
    private static final String PROP_SELECTED_ORG = "selectedorg";
    private static final String PROP_FILTER_CONDITION = "filtercondition";
    private static final String PROP_CREATOR_ID = "creator";
    private static final String PROP_MODIFIER_ID = "modifier";

    private static final String PARAM_ORG_VIEW_NUMBER = "orgViewSchemeNumber";
    private static final String PARAM_ORG_FILTER_SCHEME = "orgfilterscheme";
    private static final String PARAM_ASSIGN_ORG_ID = "assignOrgId";
    private static final String PARAM_CTRL_STRATEGY = "ctrlStrtgy";

    private static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";
    private static final String CALLBACK_SELECT_ORG = "selectOrg";
    private static final String TOOL_BAR = "tbmain";
    private static final String TAB_SELECT_ORG = "orgselect";
    private static final String OPERATION_ORG_SELECT = "selectorg";
    private static final String OPERATION_ORG_DELETE = "deleteorg";
    private static final String OPERATION_DELETE = "delete";
    private static final String OPERATION_SAVE = "save";
    private static final String TEMP_ORG_F7 = "bos_orgtreelistf7";

    /**
     * Id of the tree's root node and the default scheme param; loadSchemeById treats it like
     * NEW_SCHEME_ID and creates an empty scheme.
     */
    private static final String ROOT_ID = "-1";
    /**
     * Id of the placeholder tree node that stands for an unsaved new scheme; afterDoOperation
     * swaps it for the real node after the first save.
     */
    private static final String NEW_SCHEME_ID = "0";

    /**
     * These three page-cache keys hold the search state together: the last text, the matching ids
     * as JSON, and the position shown. cleanSearchCache removes all three.
     */
    private static final String CACHE_SEARCH_TEXT = "searchText";
    private static final String CACHE_SEARCH_RESULT = "searchResult";
    private static final String CACHE_LAST_SEARCH_INDEX = "lastSearchIndex";

    /**
     * Custom param holding the entity number the schemes belong to; it scopes the tree, the search
     * and the org control-view lookup.
     */
    private static final String ENTITY_NUMBER = "entityNumber";

    @Override
    public void registerListener(EventObject event) {
        // Both the tab and the main toolbar route their clicks to beforeItemClick and itemClick
        // below.
        addItemClickListeners(TAB, TOOL_BAR);

        TreeView treeView = this.getControl(TREE_VIEW);
        treeView.addTreeNodeClickListener(this);

        Search search = this.getControl(SEARCH_AP);
        search.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        loadFilterSchemeTree();

        FormShowParameter fsp = this.getView().getFormShowParameter();
        // When no scheme param is passed, the default ROOT_ID makes the form start with a new
        // scheme.
        Object orgFilterScheme = fsp.getCustomParams().getOrDefault(PARAM_ORG_FILTER_SCHEME, ROOT_ID);
        // "-1" and "0" both mean start a new scheme; any other value is taken as the id of a saved
        // scheme.
        if (ROOT_ID.equals(orgFilterScheme.toString()) || NEW_SCHEME_ID.equals(orgFilterScheme.toString())) {
            newFilterScheme();
            focusTreeNode(NEW_SCHEME_ID);
        } else {
            // loadSchemeById parses the id with Long.valueOf, so the param must be numeric text.
            loadSchemeById(orgFilterScheme.toString());
            focusTreeNode(orgFilterScheme.toString());
        }
    }

    @Override
    public void beforeBindData(EventObject event) {
        // 绑定编辑器数据实体
        FilterGrid filterGrid = this.getControl(FILTER_GRID);
        // The grid's fields come from the org entity, so conditions are written against
        // organization properties.
        filterGrid.setEntityNumber(ENTITY_ORG);
    }

    @Override
    public void afterBindData(EventObject event) {
        // 初始化方案实体号
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        // Stamps the scheme with the caller's entity number, so a save keeps it in the same scope
        // that the tree and search use.
        this.getModel().setValue(PROP_ENTITY_ID, entityId);

        // 方案名称国际化填充
        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue(PROP_NAME);
        // With no value for the current locale, the default item is copied in so the name field is
        // not blank.
        if (null == name.getLocaleValue()) {
            String defaultNameStr = (String) name.getDefaultItem();
            name.setLocaleValue(defaultNameStr);
        }

        // The grid is not bound to a model field, so it is refilled from the serialized condition
        // held in the model.
        loadFilterCondition();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        // A click on the root (id "-1") also lands here and loads an empty new scheme.
        loadSchemeById(nodeId.toString());
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // false means the model holds a scheme that has never been saved.
        boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();

        // Return hands the data entity to the parent, so it is only allowed once the scheme exists
        // in the database.
        if (BTN_RETURN.equals(itemKey) && (!fromDatabase)) {
            // 当前方案未保存
            this.getView().showTipNotification(
                ResManager.loadKDString("当前方案未保存，请先保存方案。", "OrgFilterSchemePlugin_0", BOS_BD_FORMPLUGIN));
            evt.setCancel(true);
        } else if (BTN_DELETE.equals(itemKey)) {
            if (!fromDatabase) {
                // 当前新增方案未保存，不能删除
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("当前新增方案未保存，不能删除。", "OrgFilterSchemePlugin_1", BOS_BD_FORMPLUGIN));
                evt.setCancel(true);
                return;
            }
            // Any row in the auto-assign table that points at this scheme blocks deletion;
            // ResultSet::next yields true as soon as one row exists.
            Object currentSchemeId = this.getModel().getDataEntity().getPkValue();
            String sql = "select fid from t_bd_autoAssign_assignOrg where forgfilterschemeid = ?;";
            if ((boolean)DB.query(DBRoute.base, sql, new Object[] {
                currentSchemeId
            }, ResultSet::next)) {
                // 当前方案已被引用，不能删除。
                this.getView()
                    .showTipNotification(ResManager.loadKDString("当前方案已被引用，不能删除。", "OrgFilterSchemePlugin_2", BOS_BD_FORMPLUGIN));
                evt.setCancel(true);
                return;
            }
        } else if (BTN_SAVE.equals(itemKey)) {
            FilterGrid filterGrid = this.getControl(FILTER_GRID);
            FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
            DynamicObjectCollection selectedOrgs = (DynamicObjectCollection)this.getModel().getEntryEntity(ENTRYENTITY);
            // Save needs at least one filter row or one selected org; when both are empty the save
            // is cancelled.
            if (CollectionUtils.isEmpty(filterCondition.getFilterRow()) && CollectionUtils.isEmpty(selectedOrgs)) {
                // 请选择组织或添加过滤条件。
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("请选择组织或添加过滤条件。", "OrgFilterSchemePlugin_3", BOS_BD_FORMPLUGIN));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof Save) {
            // 保存过滤条件
            FilterGrid filterGrid = (FilterGrid)this.getView().getControl(FILTER_GRID);
            // The grid state lives outside the model, so it is serialized into the filtercondition
            // field before the Save runs and persisted with it.
            String filterCondition =
                SerializationUtils.toJsonString(filterGrid.getFilterGridState().getFilterCondition());
            this.getModel().setValue(PROP_FILTER_CONDITION, filterCondition);

            boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
            // Checked before saving: after the save, fromDatabase is true, so this is the only
            // point that can still tell an insert from an update.
            if (!fromDatabase) {
                // 填充创建者和修改人
                long currUserId = RequestContext.get().getCurrUserId();
                this.getModel().setValue(PROP_CREATOR_ID, currUserId);
                this.getModel().setValue(PROP_MODIFIER_ID, currUserId);

                // 标记新增数据
                ((Save)args.getSource()).getOption().setVariableValue("org_scheme_new_data", Boolean.TRUE.toString());
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();

        if (OPERATION_DELETE.equals(operateKey)) {
            // Resets the scheme param to the new-scheme id once a delete has run.
            this.getView().getFormShowParameter().setCustomParam(PARAM_ORG_FILTER_SCHEME, NEW_SCHEME_ID);
        } else if (OPERATION_SAVE.equals(operateKey) && args.getOperationResult().isSuccess()) {
            // 更新方案树节点
            DynamicObject scheme = this.getModel().getDataEntity();
            if (null == scheme) {
                return;
            }

            TreeView treeView = this.getControl(TREE_VIEW);
            // Same name fallback as the tree loader: the locale value, or the default item when it
            // is empty.
            ILocaleString name = scheme.getLocaleString(PROP_NAME);
            String nameStr = name.getLocaleValue();
            if (StringUtils.isEmpty(nameStr)) {
                nameStr = (String)name.getDefaultItem();
            }
            String schemePk = scheme.getPkValue().toString();
            // The node hangs under the root and is keyed by the saved primary key, so updateNode
            // and focusNode find it by that id.
            TreeNode saveNode = new TreeNode(ROOT_ID, schemePk, nameStr);
            String currNodeId = treeView.getTreeState().getFocusNodeId();
            OperateOption option = ((Save)args.getSource()).getOption();
            // No focus: add the node for an insert, otherwise update it. Focus on "0": drop the
            // placeholder and add the real node. Any other focus: update that node.
            if (null == currNodeId) {
                // 无焦点节点；新增数据则添加节点，否则更新节点
                if (Boolean.parseBoolean(option.getVariableValue("org_scheme_new_data", Boolean.FALSE.toString()))) {
                    treeView.addNode(saveNode);
                } else {
                    treeView.updateNode(saveNode);
                }
            } else if (NEW_SCHEME_ID.equals(currNodeId)) {
                // 保存新方案
                treeView.deleteNode(currNodeId);
                treeView.addNode(saveNode);
            } else {
                // 修改当前节点
                treeView.updateNode(saveNode);
            }

            // 移除新数据标记；重新选中方案；清除搜索缓存
            option.removeVariable("org_scheme_new_data");
            treeView.focusNode(saveNode);
            // Names may have changed, so cached search hits are discarded and the search box is
            // emptied.
            cleanSearchCache(true);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        String operationKey = evt.getOperationKey();
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);

        if (TAB_SELECT_ORG.equals(itemKey) && OPERATION_ORG_SELECT.equals(operationKey)) {
            // 添加组织
            showOrgSelectF7(entityId);
        } else if (BTN_RETURN.equals(itemKey)) {
            // 返回
            this.getView().returnDataToParent(this.getModel().getDataEntity());
            // Closes right after returning data; beforeClosed clears the changed flag, so no save
            // prompt appears.
            this.getView().close();
        } else if (BTN_NEW.equals(itemKey)) {
            // 新增
            newFilterScheme();
        } else if (BTN_DELETE.equals(itemKey)) {
            // Clicking delete discards cached search results and empties the search box, since
            // they may still list the removed scheme.
            cleanSearchCache(true);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // 关闭页面时不提示保存变更
        this.getModel().setDataChanged(false);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String callBackId = evt.getActionId();

        if (CALLBACK_SELECT_ORG.equals(callBackId)) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof ListSelectedRowCollection) {
                // The primary key of each picked row becomes the org value of a new entry row, so
                // picking two orgs adds two rows.
                List<Object> selectOrgIds = ((ListSelectedRowCollection)returnData).stream()
                    .map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                for (Object selectOrgId : selectOrgIds) {
                    // createNewEntryRow returns the new row's index, which setValue needs in order
                    // to fill that row.
                    int index = this.getModel().createNewEntryRow(ENTRYENTITY);
                    this.getModel().setValue(PROP_SELECTED_ORG, selectOrgId, index);
                }
            }
        }
    }

    /**
     * 方案名称快速搜索回车事件。
     * 
     * @param evt Enter事件。
     */
    @Override
    public void search(SearchEnterEvent evt) {
        // Repeating Enter with the same text walks the cached matches. For example, with matches
        // [10, 20], the first press focuses 10 at index 0 and the second focuses 20 at index 1. A
        // third press computes index 2, which is not below size 2, so it shows "search complete"
        // without changing the stored index and keeps doing so until the text changes or the cache
        // is cleared.
        String searchText = evt.getText();
        if (StringUtils.isEmpty(searchText)) {
            return;
        }

        TreeView treeView = this.getControl(TREE_VIEW);

        LinkedList<String> searchResult;
        int searchIndex = 0;
        String searchTextCache = (String)this.getPageCache().get(CACHE_SEARCH_TEXT);
        // A change in text, including the first search, starts a fresh query; the same text moves
        // to the next match.
        if (!searchText.equals(searchTextCache)) {
            // 搜索文字变化；更新搜索缓存
            this.cleanSearchCache(false);
            this.getPageCache().put(CACHE_SEARCH_TEXT, searchText);

            String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
            QFilter filter = new QFilter(PROP_ENTITY_ID, "=", entityId);
            // A substring match on name, scoped to the same entity as the tree.
            filter.and(PROP_NAME, "like", "%" + searchText + "%");
            DynamicObjectCollection result =
                QueryServiceHelper.query(ENTITY_ORG_FILTER_SCHEME, "id,name", new QFilter[] {
                    filter
                });
            // The text stays cached while no result is stored, so pressing Enter again with the
            // same text reaches the empty-result branch below and shows the same message.
            if (CollectionUtils.isEmpty(result)) {
                this.getView().showTipNotification(ResManager.loadKDString("方案不存在。", "OrgFilterSchemePlugin_4", BOS_BD_FORMPLUGIN));
                return;
            }
            searchResult = result.stream().map(v -> v.get("id").toString())
                .collect(Collectors.toCollection(LinkedList::new));
            this.getPageCache().putBigObject(CACHE_SEARCH_RESULT, SerializationUtils.toJsonString(searchResult));
            // The index is set to 0 here and written again at the shared tail of the method.
            this.getPageCache().put(CACHE_LAST_SEARCH_INDEX, "0"); // 重新搜索时从0开始
        } else {
            // 取搜索结果的下一项并更新缓存
            if (StringUtils.isEmpty(this.getPageCache().getBigObject(CACHE_SEARCH_RESULT))) {
                this.getView().showTipNotification(ResManager.loadKDString("方案不存在。", "OrgFilterSchemePlugin_4", BOS_BD_FORMPLUGIN));
                return;
            }
            String searchResultCache = this.getPageCache().getBigObject(CACHE_SEARCH_RESULT);
            // The list was serialized from string ids, so its elements are read back as strings.
            searchResult = (LinkedList<String>)SerializationUtils.fromJsonString(searchResultCache, LinkedList.class);
            if (CollectionUtils.isEmpty(searchResult)) {
                this.getView().showTipNotification(ResManager.loadKDString("方案不存在。", "OrgFilterSchemePlugin_4", BOS_BD_FORMPLUGIN));
                return;
            }

            String lastSearchIndex = this.getPageCache().get(CACHE_LAST_SEARCH_INDEX);
            if (StringUtils.isNotEmpty(lastSearchIndex)) {
                // A missing stored index leaves searchIndex at 0.
                searchIndex = Integer.parseInt(lastSearchIndex) + 1;
            }
            if (searchIndex >= searchResult.size()) {
                // 搜索到了尽头
                this.getView().showTipNotification(ResManager.loadKDString("搜索完成。", "OrgFilterSchemePlugin_5", BOS_BD_FORMPLUGIN));
                return;
            }
        }

        // Stores the position now shown, so the next Enter continues from it.
        this.getPageCache().put(CACHE_LAST_SEARCH_INDEX, Integer.toString(searchIndex));
        String resultId = searchResult.get(searchIndex);
        // The node is matched by id; the empty text is not used for lookup.
        treeView.focusNode(new TreeNode(ROOT_ID, resultId, ""));
        loadSchemeById(resultId);
        loadFilterCondition();
    }

    /**
     * 获取选择组织入口中已选择的值。
     * 
     * @return 选择的ID。
     */
    private Object[] getSelectedOrgIds() {
        // Reads the org id out of each entry row's org reference; the result feeds the "not in"
        // filter of the org dialog.
        DynamicObjectCollection selectedOrgs = (DynamicObjectCollection)this.getModel().getEntryEntity(ENTRYENTITY);
        if (selectedOrgs.isEmpty()) {
            // An empty array still builds a valid "not in" filter that excludes nothing.
            return new Object[] {};
        }

        // 取ID
        Object[] result = new Object[selectedOrgs.size()];
        int resultIndex = 0;
        for (DynamicObject selectedOrg : selectedOrgs) {
            result[resultIndex++] = selectedOrg.getLong(PROP_SELECTED_ORG + ".id");
        }

        return result;
    }

    /**
     * 加载方案树并填充树节点。
     */
    private void loadFilterSchemeTree() {
        TreeView treeView = this.getControl(TREE_VIEW);
        // The tree is rebuilt from scratch, so nodes added earlier, including the "0" placeholder,
        // are removed.
        treeView.deleteAllNodes();

        // The root "-1" has an empty parent id and reads "All"; each scheme node below it is
        // parented to ROOT_ID.
        TreeNode rootNode = new TreeNode("", ROOT_ID,
            ResManager.loadKDString("全部", "OrgFilterSchemePlugin_6", BOS_BD_FORMPLUGIN), true);

        // 根据传入实体号过滤方案
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);

        // Returns the matching schemes keyed by primary key, with "name" passed as the sort
        // argument.
        Map<Object, DynamicObject> orgFilterSchemes = BusinessDataServiceHelper.loadFromCache(ENTITY_ORG_FILTER_SCHEME,
            "id,name,filtercondition", new QFilter[] {
                new QFilter(PROP_ENTITY_ID, "=", entityId)
            }, "name");

        for (Map.Entry<Object, DynamicObject> entry : orgFilterSchemes.entrySet()) {
            DynamicObject orgFilterScheme = entry.getValue();
            ILocaleString name = orgFilterScheme.getLocaleString(PROP_NAME);
            String nameStr = name.getLocaleValue();
            // Same locale fallback used after saves, so tree labels match after a reload.
            if (StringUtils.isEmpty(nameStr)) {
                nameStr = (String)name.getDefaultItem();
            }

            TreeNode treeNode = new TreeNode();
            treeNode.setId(entry.getKey().toString());
            treeNode.setText(nameStr);
            treeNode.setParentid(ROOT_ID);
            rootNode.addChild(treeNode);
        }

        // The root is added with its children attached, and then expanded and queried so they show
        // at once.
        treeView.addNode(rootNode);
        treeView.setRootVisible(true); // 显示根节点
        treeView.setMulti(false); // 禁止多选
        treeView.expand(ROOT_ID);
        treeView.queryTreeNodeChildren("", rootNode.getId());
        // Sends the queued tree actions to the client.
        getView().sendFormAction(treeView.getView());
    }

    /**
     * 通过方案ID加载方案。
     * 
     * @param schemeId 方案ID。
     */
    private void loadSchemeById(String schemeId) {
        DynamicObject scheme;
        // Root and placeholder ids both produce a fresh, unsaved object, so fromDatabase is false
        // for them.
        if (ROOT_ID.equals(schemeId) || NEW_SCHEME_ID.equals(schemeId)) {
            scheme = BusinessDataServiceHelper.newDynamicObject(ENTITY_ORG_FILTER_SCHEME);
        } else {
            scheme = BusinessDataServiceHelper.loadSingle(ENTITY_ORG_FILTER_SCHEME, new QFilter[] {
                new QFilter("id", "=", Long.valueOf(schemeId))
            });
            // When the scheme is gone, the model and grid keep their previous content.
            if (null == scheme) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("未查询到方案，请重新加载页面。", "OrgFilterSchemePlugin_7", BOS_BD_FORMPLUGIN));
                return;
            }
        }
        ((BillModel)this.getModel()).push(scheme);
        loadFilterCondition();
        this.getView().updateView();
    }

    /**
     * 形成树节点焦点。
     * 
     * @param nodeId 形成焦点的节点ID。
     */
    private void focusTreeNode(String nodeId) {
        // Null or empty ids are ignored.
        if (StringUtils.isEmpty(nodeId)) {
            return;
        }

        TreeView treeView = this.getControl(TREE_VIEW);
        // Only the id is set, because focusing matches nodes by id.
        TreeNode node = new TreeNode();
        node.setId(nodeId);
        treeView.focusNode(node);
    }

    /**
     * 新建方案节点。
     */
    private void newFilterScheme() {
        TreeView treeView = this.getControl(TREE_VIEW);
        // Each call adds another placeholder with id "0" under the root and loads an empty scheme
        // into the model.
        TreeNode newNode = new TreeNode(ROOT_ID, NEW_SCHEME_ID,
            ResManager.loadKDString("新建方案", "OrgFilterSchemePlugin_8", BOS_BD_FORMPLUGIN), false);
        treeView.addNode(newNode);
        treeView.expand(ROOT_ID);
        treeView.focusNode(newNode);
        loadSchemeById(NEW_SCHEME_ID);
    }

    /**
     * 选择组织。
     * 
     * @param entityId 选择组织过滤的实体号。
     */
    private void showOrgSelectF7(String entityId) {
        // 找到控制策略中对应的视图Id
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
        if (null == ctrlView) {
            this.getView().showTipNotification(ResManager.loadKDString("未获取到视图信息，请检查控制策略。", "OrgFilterSchemePlugin_9", BOS_BD_FORMPLUGIN));
            return;
        }

        String viewNumber = ctrlView.getString("number");
        Long viewId = (Long)ctrlView.getPkValue();

        // 生成选择框
        ListShowParameter parameter = (ListShowParameter)ShowFormHelper.createShowListForm(ENTITY_ORG, true);
        parameter.setFormId(TEMP_ORG_F7);
        parameter.setCustomParam(PARAM_ORG_VIEW_NUMBER, viewNumber);

        // 获取过滤器对象
        ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
        if (listFilterParameter == null) {
            listFilterParameter = new ListFilterParameter();
        }

        // 过滤已选组织
        listFilterParameter.getQFilters().add(new QFilter("id", "not in", getSelectedOrgIds()));

        // 组织可用
        listFilterParameter.getQFilters().add(new QFilter("enable", "=", Boolean.TRUE));
        // 确保组织在当前视图的结构可用
        QFilter joinFilter = QFilter.of("bos_org_structure.view = ?", viewId)
            .and("bos_org_structure.isctrlunit", "=", Boolean.TRUE)
            .and("bos_org_structure.isfreeze", "=", Boolean.FALSE);
        listFilterParameter.getQFilters().add(QFilter.join("id", "bos_org_structure.org", joinFilter));

        // 控制策略为1时限制为分配组织的下级组织
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The ctrlStrtgy param has to be present, because toString is called on it directly.
        String ctrlStrtgy = fsp.getCustomParam(PARAM_CTRL_STRATEGY).toString();
        // Under strategy "1", only subordinates of the assigned org in this view are offered, and
        // assignOrgId must then be numeric.
        if ("1".equals(ctrlStrtgy)) {
            Long assignOrgId = Long.valueOf(fsp.getCustomParam(PARAM_ASSIGN_ORG_ID).toString());
            List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewNumber,
                Collections.singletonList(assignOrgId), false);
            listFilterParameter.getQFilters().add(new QFilter("id", "in", subOrgIds));
        }

        // 设置过滤器
        parameter.setListFilterParameter(listFilterParameter);
        // 设置关闭回调
        parameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_SELECT_ORG));
        // 显示
        this.getView().showForm(parameter);
    }

    /**
     * 加载过滤条件。
     */
    private void loadFilterCondition() {
        // A null or empty string, or JSON that deserializes to null, gives the grid an empty
        // condition, so a previous scheme's rows never remain.
        String filterConditionStr = (String)this.getModel().getValue(PROP_FILTER_CONDITION);
        FilterGrid filterGrid = this.getControl(FILTER_GRID);
        if (StringUtils.isEmpty(filterConditionStr)) {
            filterGrid.SetValue(new FilterCondition());
            return;
        }

        FilterCondition filterCondition =
            (FilterCondition)SerializationUtils.fromJsonString(filterConditionStr, FilterCondition.class);
        if (null != filterCondition) {
            filterGrid.SetValue(filterCondition);
        } else {
            filterGrid.SetValue(new FilterCondition());
        }
    }

    /**
     * 清除搜索缓存。
     */
    private void cleanSearchCache(boolean clearSearchAp) {
        // 只移除搜索相关的缓存项
        this.getPageCache().remove(CACHE_SEARCH_TEXT);
        this.getPageCache().removeBigObject(CACHE_SEARCH_RESULT);
        this.getPageCache().remove(CACHE_LAST_SEARCH_INDEX);

        if (clearSearchAp) {
            Search search = this.getControl(SEARCH_AP);
            search.setSearchKey("");
        }
    }

}
