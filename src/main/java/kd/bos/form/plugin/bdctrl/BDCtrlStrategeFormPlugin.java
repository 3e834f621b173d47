/*
 * Form plugin for a page that edits control settings for base data. The left tree shows clouds,
 * then apps, then base-data entities; the right side shows the entity's control view and default
 * strategy, plus a grid with one row per control unit and its control strategy. Clicking an entity
 * node takes a modify mutex in checkLockField and loads the stored records into the model through
 * switchBaseDataById; later edits set an isModify flag in the page cache, and that flag drives the
 * save prompts on navigation, new and close. saveAllData writes the default-strategy, view and
 * per-unit records in a new transaction and deletes records for units removed since loading. The
 * page cache also carries cloud and app ids, org-id sets, per-org field-rule text, the old view
 * and a "flag" that suppresses the view-change prompt; check, repair and upgrade run on a thread
 * pool with a bounded wait.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.basedata.common.BaseDataCtrlLog;
import kd.bos.basedata.service.BDCtrlLogServiceHelper;
import kd.bos.bd.service.BaseDataAutoUpgradeService;
import kd.bos.bd.service.BaseDataBitMapUpgradeService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataRelBitRestoreService;
import kd.bos.bd.service.BaseDataRepairService;
import kd.bos.bd.utils.BaseDataThreadPoolUtils;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.threads.ThreadPool;

/**
 * 基础数据管控策略控制: 设置基础数据的控制视图和控制策略
 *
 */
public class BDCtrlStrategeFormPlugin extends AbstractFormPlugin implements RowClickEventListener, TreeNodeClickListener,
    TreeNodeQueryListener, IConfirmCallBack, BeforeF7SelectListener, SearchEnterListener {
  /**
   * Localized prompt shown when a grid row's control strategy is null, empty or made only of
   * commas; propertyChanged and saveAllDataVerify both use it.
   */
  public String getPleaseSelectCtrl() {
    return ResManager.loadKDString("请至少配置一项控制策略。", "BDCtrlStrategeFormPlugin_6", "bos-bd-formplugin");
  }

  /**
   * Localized prompt used by every action that needs a selected entity when MAIN_BASE_DATA is
   * empty: the hyperlink handler, closedCallBack, clearcache and orgF7Select.
   */
  public String getSelectBasedataFirst() {
    return ResManager.loadKDString("请先选择左边的基础数据。", "BDCtrlStrategeFormPlugin_3", "bos-bd-formplugin");
  }

  private static Log logger = LogFactory.getLog(BDCtrlStrategeFormPlugin.class);
  private static final String SYSTEM_TYPE = "bos-bd-formplugin";

  /**
   * Page-cache key set to YES once the user agrees to close with unsaved changes, so the second
   * close attempt passes beforeClosed without asking again.
   */
  private static final String IS_CONFIRM = "is_confirm";
  /**
   * Page-cache key for the modified flag, stored as YES or NO; isModify treats a missing key or
   * any other value as unmodified.
   */
  private static final String IS_MODIFY = "isModify";
  /**
   * Confirm callback ids routed by confirmCallBack; any id not listed here, other than
   * "autoassign", is read there as a tree node id to load after an optional save.
   */
  private static final String CONFIRM_UPDATE = "confirmUpdate";
  private static final String CONFIRM_ADDNEW = "confirmaddnew";
  private static final String CONFIRM_DELETE = "comfirmdelete";
  private static final String CONFIRM_MODVIEW = "comfirmmodview";

  private static final String BOS_ORG_VIEWSCHEMA_MAIN = "bos_org_viewschema_main";

  /**
   * Flag strings for the page cache, also stored as the allow-share and allow-update values of
   * field rules.
   */
  private static final String NO = "0";
  private static final String YES = "1";

  /**
   * Page-cache key for the comma-joined org ids currently in the grid; addCacheORG uses growth of
   * this set to mark the page modified.
   */
  private static final String CACHE_ALL_ORG = "all_org";

  /**
   * Page-cache key for org ids whose strategy records were loaded or saved for the current entity;
   * saveAllData deletes the records of any of these orgs that are no longer in the grid.
   */
  private static final String CACHE_ALL_LODED_ORG = "all_loded_org";

  /**
   * Field-control config entity; when it has no row for the entity, the grid's field-rule link is
   * turned off.
   */
  private static final String ENTITY_CTRLSTGYFIELDCFG = "bd_ctrlstgyfieldcfg";

  /**
   * Close-callback id of the field-rule dialog opened from the grid hyperlink.
   */
  private static final String SELECTFIELD_RULE = "selectfieldRule";

  /**
   * Hidden grid column holding the detail entry id of a stored strategy row; the field-rule link
   * opens its dialog only when this is set.
   */
  private static final String GRID_ENTRYID = "gridentryid";
  /**
   * Key under which getControlStrategeByViewId puts the detail entry id into each CommonObject.
   */
  private static final String FENTRY_ID = "fentryId";
  private static final String TREENAME = "treeview";
  private static final String ADVCONTOOLBARAP = "advcontoolbarap";
  private static final String TOOLBARAP = "toolbarap";
  private static final String BUTTION_NEW = "advconbaritemnew";
  private static final String BUTTION_DEL = "advconbaritemdel";
  // 可编辑插件保存按钮
  private static final String BUTTON_SAVE = "bu_save";
  // 可编辑插件退出按钮
  private static final String BUTTON_EXITE = "bt_exit";
  // 可编辑插件新增按钮
  private static final String BUTTON_ADDNEW = "bt_addnew";
  // 可编辑插件删除按钮
  private static final String BUTTON_DELETE = "bt_delete";
  /**
   * Check, repair and upgrade buttons; they start disabled and switchBaseDataById enables them
   * only for entities whose upgrade status is not "2" while the mutex is held.
   */
  private static final String BUTTON_DATA_CHECK = "bt_datacheck";
  private static final String BUTTON_DATA_REPAIR = "bt_datarepair";
  private static final String BUTTON_UPGRADE = "bt_upgrade";
  // 按钮:关联字段值位图
  private static final String BUTTON_REL_RESTORE = "bt_relbit_restore";
  // 默认数据管控
  private static final String ENTITY_BDDEFCTRLSTRTGY = "bd_bddefctrlstrtgy";
  /**
   * Entity linking a base-data entity number to its control view; its id is what per-unit strategy
   * records point to.
   */
  private static final String ENTITY_BDBASEDATAVIEW = "bd_basedataview";
  /**
   * Per-control-unit strategy entity, one record per view and unit, with a detail entry holding
   * the control strategy and its field-rule sub-entry.
   */
  public static final String ENTITY_BDCTRLSTRTGY = "bd_bdctrlstrtgy";
  // 表单: 基础数据管控卡片
  public static final String BDCTRSTRATEGE_FORMCARD = "bd_bdctrstratege_formcard";

  public static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure";
  public static final String ENTITY_ORG = "bos_org";
  public static final String ENTITY_DETAIL = "entryentity";
  // 字段控制策略分录
  public static final String ENTITY_RULE = "subentry_fieldstrtgy";

  /**
   * Form opened as a modal dialog by the grid's field-rule hyperlink.
   */
  public static final String ENTITTY_FIELD_RULE = "bd_ctrl_stratege_detail";
  private static final String ENTITY_BIZAPP = "bos_devportal_bizapp";

  /**
   * Model field keys of the header panel and the grid; MAIN_LIST is the same key as ENTITY_DETAIL.
   */
  private static final String MAIN_BASE_DATA = "basedata";
  private static final String MAIN_APP = "appsystem";
  private static final String MAIN_TYPE = "basetype";
  private static final String MAIN_CONTROL_VIEW = "controlview";
  private static final String MAIN_DEFAULT_STRATEGE = "defaultstratege";
  private static final String MAIN_UPGRADE_STATUS = "upgradestatus";
  private static final String MAIN_SYNC_DATA = "issyncdata";
  private static final String MAIN_AUTO_ASSIGN = "autoassign";
  private static final String MAIN_LIST = "entryentity";
  private static final String GRID_FIELD_RULE = "fieldrule";
  private static final String GRID_CONTROL_STRATEGE = "controlstratege";

  /**
   * Grid column holding the control unit org; handleOrgSelect and saveAllData key each row by its
   * primary key.
   */
  private static final String GRID_MANAGE_ORG = "manageorg";

  /**
   * Caption of the single root node built by createRootNode.
   */
  private String ROOT_NAME = ResManager.loadKDString("全部", "BDCtrlStrategeFormPlugin_0", SYSTEM_TYPE);
  /**
   * Id of the root node; cloud nodes use it as their parent, and treeNodeClick disables editing
   * when it is clicked.
   */
  private static final String ROOT_ID = "-1";

  // 云节点
  private static String DATA_CLOUD = "DATA_CLOUD";
  /**
   * Page-cache key for the ids of app nodes loaded so far; isAppTreeNode checks clicked ids
   * against it, as isCloudTreeNode does with DATA_CLOUD.
   */
  private static String DATA_APP = "DATA_APP";

  public static final String CTRL_TREEVIEW_CTRLVIEW = "treeview";

  public static final String OP_CLOSE = "close";
  /**
   * Localized link text put into the field-rule column of every grid row that handleOrgSelect or
   * switchBaseDataById_1 creates.
   */
  private String OPERATION_NAME = ResManager.loadKDString("设置规则", "BDCtrlStrategeFormPlugin_1", SYSTEM_TYPE);

  // 基础数据视图扩展表:BD_basedataview
  public static final String PROP_BASEDATAVIEW = "basedataview";
  private static final String PROP_CU = "cu";
  // 基础数据管控表
  // 创建人
  private static final String PROP_CREATOR = "creator";
  // 创建时间
  private static final String PROP_CREATETIME = "createtime";

  private static final String PROP_ID = "id";

  // 创建组织
  private static final String PROP_CREATE_ORG = "createorg";
  // 默认管理策略
  private static final String PROP_MANAGE_STRATEGE = "managestrategy";

  // 控制策略的控制类型
  private static final String PROP_CTRLTYPE = "ctrltype";
  // 控制策略
  private static final String PROP_CTRL_STRATEGE = "ctrlstrategy";

  // 字段控制策略分录明细
  // 字段标识
  private static final String PROP_FIELDNUMBER = "fieldnumber";
  // 是否允许共享
  private static final String PROP_ISALLOWSHARE = "isallowshare";
  // 是否允许更新该字段
  private static final String PROP_ISALLOWUPDATE = "isallowupdate";
  // 顺序
  private static final String PROP_SEQ = "seq";

  // 查询条件:基础数据主表（bd_bddefctrlstrtgy）
  private static final String BD_BDDEFCTRLSTRTGY = "bd_bddefctrlstrtgy";
  // 查询条件:基础数据编码
  private static final String PROP_NUMBER = "number";

  /**
   * Suffixes appended to the page id to build cache keys for the last search text and its matching
   * nodes, which lets a repeated search step through results.
   */
  public static final String CACHE_KEY_SEARCH_NODES = "_searchNodes";
  public static final String CACHE_KEY_OLD_SEARCH_TEXT = "_oldSearchText";

  /**
   * Page-cache keys for disabled app and cloud id sets, filled by getBizCloud and read by
   * searchTreeNode and getAppByCloudId, which call the service again when an entry is missing.
   */
  private static final String CACHE_DISABLE_APP = "disableApps";
  private static final String CACHE_DISABLE_CLOUD = "disableClouds";

  /**
   * 缓存外部应用和其对应的原始系统应用的映射关系
   */
  private static final String CACHE_EXT_APP_REL = "extAppAndOrgnlAppRel";
  /**
   * Field and page-cache keys; OLDVIEW holds the previous control view id, which the view-change
   * revert and the save log read.
   */
  public static final String NUMBER = "number";
  public static final String FAPPID = ":FAPPID";
  public static final String OLDVIEW = "oldView";
  public static final String BASEDATAID = "basedataid";
  public static final String CTRLVIEW = "ctrlview";
  public static final String PLUGIN = "plugin";
  public static final String DATATYPE = "datatype";
  public static final String DEFAULTCTRLSTRATEGY = "defaultctrlstrategy";
  public static final String UPGRADE_STATUS = "upgradestatus";
  public static final String SYNC_DATA = "issyncdata";

  public static final String TREETYPE = "treetype";

  /**
   * Boolean on the default-strategy record; when true, treeNodeClick disables the control view
   * field for that entity.
   */
  public static final String IS_LOCK_VIEW = "islockview";

  /**
   * Close-callback id of the add-entity dialog; its result names the new entity and its cloud so
   * the tree can be rebuilt and focused on it.
   */
  private static final String REFLESH = "reflesh";

  /**
   * Result of the last MutexHelper.require call in checkLockField; switchBaseDataById enables the
   * check, repair and upgrade buttons only while it is true.
   */
  private boolean isMutexLocked = false;

  private static final String ORG = "org";
  private static final String OP_NEW = "new";
  private static final String OP_DELETE = "delete";
  private static final String OP_SAVE = "save";

  /**
   * Registers toolbar, tree, hyperlink, search and F7 listeners. The grid hyperlink opens the
   * field-rule dialog for one row, and it does so only after a control view and an entity are
   * selected.
   */
  @Override
  public void initialize()
  {
    super.initialize();
    addItemClickListeners(new String[] {ADVCONTOOLBARAP, TOOLBARAP});
    TreeView systeTtree = getControl(CTRL_TREEVIEW_CTRLVIEW);
    systeTtree.addTreeNodeQueryListener(this);
    systeTtree.addTreeNodeClickListener(this);

    EntryGrid mainList = this.getControl(MAIN_LIST);
    mainList.addHyperClickListener(new HyperLinkClickListener() {
      public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        Object orgObject = getModel().getValue(MAIN_CONTROL_VIEW);
        String fieldName = evt.getFieldName();
        if (orgObject == null) {
          getView().showTipNotification(ResManager.loadKDString("请先选择“控制视图”。",
              "BDCtrlStrategeFormPlugin_2", SYSTEM_TYPE));
          return;
        }
        Object baseObject = getModel().getValue(MAIN_BASE_DATA);
        if (baseObject == null) {
          getView().showTipNotification(ResManager.loadKDString(getSelectBasedataFirst(),
              "BDCtrlStrategeFormPlugin_3", SYSTEM_TYPE));
          return;
        }

        // Only the field-rule column opens the dialog; other hyperlink columns fall through with
        // no action.
        if (GRID_FIELD_RULE.equals(fieldName)) {
          Object detail = getModel().getValue(GRID_ENTRYID, rowIndex);
          Object orgId = getModel().getValue(GRID_MANAGE_ORG, rowIndex);
          Object baseId = getModel().getValue(MAIN_BASE_DATA);
          // Rows added through handleOrgSelect carry a null entry id, so their link does nothing
          // until the entity is saved and reloaded.
          if (detail != null) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("fentryid", detail);
            params.put("FBASEID", ((DynamicObject) baseId).get(NUMBER));
            params.put("FOrgId", ((DynamicObject) orgId).get(NUMBER));
            // Rule text edited earlier in this session is kept under the org number; passing it as
            // FOLDDATA lets the dialog show those unsaved choices instead of the stored ones.
            if (getPageCache().get((String) ((DynamicObject) orgId).get(NUMBER)) != null)
            {
              params.put("FOLDDATA", getPageCache().get((String) ((DynamicObject) orgId).get(NUMBER)));
            }

            // The dialog's result comes back to closedCallBack under SELECTFIELD_RULE, which
            // caches it and marks the page modified.
            CloseCallBack closeCallBack = new CloseCallBack(BDCtrlStrategeFormPlugin.this, SELECTFIELD_RULE);
            showForm(ENTITTY_FIELD_RULE, params, closeCallBack, ShowType.Modal);

          }
        }
      }
    });

    // The search and control-view listeners are wired here because the F7 listener needs the
    // plugin itself as well as a lambda.
    addListener();
  }

  /**
   * 根据规则，初始化相关控件
   */
  private void initCtrlInGalaxyUltimate() {
    // Returns at once when OrgUnitServiceHelper.isGalaxyUltimate() is false, leaving the designed
    // combo items and no column tip.
    if (!OrgUnitServiceHelper.isGalaxyUltimate()) {
      return;
    }

    // 初始化控制策略提示
    Tips tips = new Tips();
    tips.setContent(new LocaleString(ResManager.loadKDString(
        "1.全局共享：基础数据在租户的所有业务单元中共享；\n2.自由分配：不考虑管控视图的组织层级，基础数据都是在管控单元之间进行分配；\n 3.私有："
            + "基础数据只能在创建组织使用，不能分配或共享。",
        "BDCtrlStrategeFormPlugin_42", SYSTEM_TYPE)));
    tips.setType("text");

    EntryGrid entryentity = getControl(MAIN_LIST);
    entryentity.setColumnProperty(GRID_CONTROL_STRATEGE, "tips", tips);

    // 添加可选择的控制策略
    ComboEdit defaultstratege = getControl(MAIN_DEFAULT_STRATEGE);
    // Replaces the default-strategy combo with exactly three values, "5", "2" and "7", captioned
    // by their resource strings; setCtrlStrategy rebuilds these items again whenever an entity is
    // loaded.
    List<ComboItem> items = new ArrayList<>(3);

    LocaleString caption = null;
    ComboItem ci = new ComboItem();
    ci.setValue("5");
    caption = new LocaleString(ResManager.loadKDString("全局共享", "BDCtrlStrategeFormPlugin_39", SYSTEM_TYPE));
    ci.setCaption(caption);
    items.add(ci);

    ci = new ComboItem();
    ci.setValue("2");
    caption = new LocaleString(ResManager.loadKDString("自由分配", "BDCtrlStrategeFormPlugin_40", SYSTEM_TYPE));
    ci.setCaption(caption);
    items.add(ci);

    ci = new ComboItem();
    ci.setValue("7");
    caption = new LocaleString(ResManager.loadKDString("私有", "BDCtrlStrategeFormPlugin_41", SYSTEM_TYPE));
    ci.setCaption(caption);
    items.add(ci);
    defaultstratege.setComboItems(items);
  }

  /**
   * Two before-F7 listeners are attached to the same control view field: the lambda clears "flag",
   * and the plugin's beforeF7Select filters the view list.
   */
  private void addListener() {
    Search search = this.getControl("searchap");
    search.addEnterListener(this);

    BasedataEdit controlview = this.getControl(MAIN_CONTROL_VIEW);
    // Clearing "flag" when the user opens the view picker re-arms the confirm in propertyChanged;
    // code that sets the view itself puts "flag" first so that no prompt appears.
    controlview.addBeforeF7SelectListener((evt) -> {
      getPageCache().put("flag", null);
    });

    BasedataEdit ctrlview = this.getControl(MAIN_CONTROL_VIEW);
    ctrlview.addBeforeF7SelectListener(this);
  }

  /**
   * A blank search refreshes the whole tree, but asks first when there are unsaved edits; a
   * non-blank search finds the next entity whose name contains the text.
   */
  @Override
  public void search(SearchEnterEvent event) {
    TreeView treeView = this.getControl(CTRL_TREEVIEW_CTRLVIEW);
    String nodeId = treeView.getTreeState().getFocusNodeId();

    String searchText = event.getText();
    // 未输入搜索条件时，有未保存的修改先确认，否则刷新整棵树
    if (StringUtils.isBlank(searchText)) {
      if (isModify()) {
        showConfirmForm(nodeId, ResManager.loadKDString(
            "存在未保存的基础数据管控策略，是否保存？",
            "BDCtrlStrategeFormPlugin_4", SYSTEM_TYPE));
        return;
      } else {
        // Clearing values and the grid can fire propertyChanged, which may set the modified flag;
        // the flag read here is written back afterwards so a refresh does not count as an edit.
        String flag = getPageCache().get(IS_MODIFY);
        // 刷新所有树节点
        treeView.deleteAllNodes();
        loadAllCloudTree();
        cleanAllValue();
        cleanAllEntry();
        getPageCache().put(IS_MODIFY, flag);
      }
    } else {
      // 按输入的文本搜索树节点
      searchAllCloudTreeByText(searchText, treeView);
    }
  }

  /**
   * A repeated identical search walks through the cached matches without querying again. The first
   * search focuses match 0, each repeat moves to the next index and wraps to 0, and the completion
   * notice shows after the last match.
   */
  public void searchAllCloudTreeByText(String searchText, TreeView systeTtree) {
    List<TreeNode> treeNodes = new ArrayList<>();
    IPageCache pageCache = this.getView().getService(IPageCache.class);
    String searchNodesCacheKey = this.getView().getPageId() + CACHE_KEY_SEARCH_NODES;
    String oldSearchTextCacheKey = this.getView().getPageId() + CACHE_KEY_OLD_SEARCH_TEXT;
    String oldSearchText = pageCache.get(oldSearchTextCacheKey);
    pageCache.put(oldSearchTextCacheKey, searchText);
    // Only an identical text reuses the JSON-cached node list; any different text reruns
    // searchTreeNode and overwrites the cache.
    if (searchText.equals(oldSearchText)) {
      String searchNodesCache = pageCache.get(searchNodesCacheKey);
      if (StringUtils.isNotBlank(searchNodesCache)) {
        treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
      }
    } else {
      treeNodes = searchTreeNode(searchText);
      pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
    }

    // The position of the last focused match is kept in the page cache under this key and reset to
    // "0" on every new search text.
    String lastCheckNodeIndexKey = "last_check_node_index";

    if (null != treeNodes && !treeNodes.isEmpty()) {
      if (!searchText.equals(oldSearchText)) {
        TreeNode node = treeNodes.get(0);
        // The cloud is expanded first because its app and entity nodes exist only after
        // queryTreeNodeChildren loads them; treeNodeClick then loads the entity as a user click
        // would.
        systeTtree.queryTreeNodeChildren("", node.getParentid());
        // 让树形定位到指定的节点
        systeTtree.focusNode(node);
        systeTtree.treeNodeClick(node.getParentid(), node.getId());

        getPageCache().put(lastCheckNodeIndexKey, "0");
      } else if (treeNodes.size() > 1) {
        // Example: 3 matches with stored index 2 gives lastIndex + 1 = 3, which is at least the
        // size 3, so newIndex becomes 0 and the completion notice shows.
        int lastIndex = Integer.parseInt(getPageCache().get(lastCheckNodeIndexKey));
        int newIndex = lastIndex + 1 >= treeNodes.size() ? 0 : lastIndex + 1;

        TreeNode node = treeNodes.get(newIndex);
        systeTtree.queryTreeNodeChildren("", node.getParentid());
        // 让树形定位到指定的节点
        systeTtree.focusNode(node);
        systeTtree.treeNodeClick(node.getParentid(), node.getId());

        getPageCache().put(lastCheckNodeIndexKey, String.valueOf(newIndex));
        if (lastIndex + 1 == treeNodes.size()) {
          this.getView().showSuccessNotification(ResManager.loadKDString("已搜索完成。",
                  "BDCtrlStrategeFormPlugin_43", SYSTEM_TYPE));
        }
      } else {
        // With a single match, the tree is re-clicked only when focus has moved off it, so
        // repeating the search does not reload the same entity.
        TreeNode node = treeNodes.get(0);
        if (!node.getId().equals(systeTtree.getTreeState().getFocusNodeId())) {
          // 让树形定位到指定的节点
          systeTtree.queryTreeNodeChildren("", node.getParentid());
          systeTtree.focusNode(node);
          systeTtree.treeNodeClick(node.getParentid(), node.getId());
        }

        this.getView().showSuccessNotification(ResManager.loadKDString("已搜索完成。",
                "BDCtrlStrategeFormPlugin_43", SYSTEM_TYPE));
      }
    } else {
      this.getView().showTipNotification(ResManager.loadKDString("业务对象不存在。",
          "BDCtrlStrategeFormPlugin_5", SYSTEM_TYPE));
      // Removing the index means the next search that finds matches starts from 0.
      getPageCache().remove(lastCheckNodeIndexKey);
    }

  }

  /**
   * Builds search hits in three steps. First it finds entity designs whose name in the request
   * language contains the text. Then it finds their apps in the default-strategy table, minus
   * disabled apps and, for range-limited admins, apps outside the range. Finally it maps apps with
   * deploy status '2' to their clouds, minus disabled clouds. Each hit becomes a TreeNode whose
   * parent is its cloud id. The method returns null when no entity or no permitted app matches.
   */
  private List<TreeNode> searchTreeNode(String searchText) {
    String localeId = RequestContext.get().getLang().name();
    // Both values are bound as parameters, and the search text is wrapped as %text% so that any
    // substring of the name matches.
    String edsql = "select ed.fnumber,edl.fname from t_meta_entitydesign ed"
            + "  left join t_meta_entitydesign_l edl on edl.fid = ed.fid "
            + " where edl.FLOCALEID = " + "?" + " and edl.fname like " + "?" + " ";

    SqlParameter[] params = new SqlParameter[2];
    params[0] = new SqlParameter(":FLOCALEID", java.sql.Types.VARCHAR, localeId);
    params[1] = new SqlParameter(":fname", java.sql.Types.VARCHAR, "%" + searchText + "%");
    // Maps each entity number to its localized name; the name later becomes the tree node text.
    Map<String,String> entiyMap = DB.query(DBRoute.meta, edsql, params, (rs) -> {
      Map<String, String> entiyMap1 = new HashMap<>(16);
      while (rs.next()) {
        String number = rs.getString(1);
        String name = rs.getString(2);
        entiyMap1.put(number,name);
      }
      return entiyMap1;
    });
    if(entiyMap == null || entiyMap.size() == 0){
      return null;
    }

    // Builds one placeholder per key with a parameter array in the same iteration order; three
    // keys give in(?,?,?) with three parameters.
    StringBuffer paramsStr = new StringBuffer();
    params = new SqlParameter[entiyMap.size()];
    int i = 0;
    for(String entity : entiyMap.keySet()){
      if(i > 0){
        paramsStr.append(',');
      }
      paramsStr.append('?');
      params[i] = new SqlParameter(":FBASEDATAID", java.sql.Types.VARCHAR, entity);
      ++i;
    }

    Set<String> disableApps;
    // Reuses the disabled-app set that getBizCloud cached; when it is absent, the service is asked
    // again.
    String disableAppCache = (String) getPageCache().get(CACHE_DISABLE_APP);
    if(StringUtils.isNotEmpty(disableAppCache)){
      disableApps = SerializationUtils.fromJsonString(disableAppCache, Set.class);
    }else{
      disableApps = ManageServiceHelper.getDisabledAppIds();
    }

    String dcssql = "select bct.FBASEDATAID, bct.FAPPSYSTEMID from T_BD_DefaultCtrlStrategy bct "
            + " where bct.FBASEDATAID in(" + paramsStr + ") ";
    // Maps each entity number to its app id, skipping rows whose app is disabled.
    Map<String,String> bdAppMap = DB.query(DBRoute.basedata, dcssql, params, (rs) -> {
      Map<String,String> bdAppMapping = new HashMap<>(16);
      while (rs.next()) {
        String appId = rs.getString(2);
        if(!CollectionUtils.isEmpty(disableApps) && disableApps.contains(appId)){
          continue;
        }

        bdAppMapping.put(rs.getString(1),appId);
      }
      return bdAppMapping;
    });

//  若当前用户有授权管理员要根据授权范围过滤
    long userId = RequestContext.get().getCurrUserId();
    AdminAppResult adminAppResult = PermissionServiceHelper.getAdminApps(userId);
    // For an admin limited to certain apps, entities whose app is not in getAppIds() are dropped;
    // an admin without that limit keeps every app.
    if(adminAppResult.needAdminAppRange()) {
      List<String> adminChargeApps = adminAppResult.getAppIds();
      bdAppMap = bdAppMap.entrySet().stream()
              .filter(entry -> adminChargeApps.contains(entry.getValue()))
              .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
    if(bdAppMap == null || bdAppMap.size() == 0){
      return null;
    }

    // Each app appears once in the IN list, even when several entities share it.
    Set<String> appSet = new HashSet<>(bdAppMap.size());
    appSet.addAll(bdAppMap.values());
    paramsStr = new StringBuffer();
    params = new SqlParameter[appSet.size()];
    i = 0;
    for(String app : appSet){
      if(i > 0){
        paramsStr.append(',');
      }
      paramsStr.append('?');
      params[i] = new SqlParameter(":FAPPID", java.sql.Types.VARCHAR, app);
      ++i;
    }

    Set<String> disableClouds;
    String disableCloudCache = (String) getPageCache().get(CACHE_DISABLE_CLOUD);
    if(StringUtils.isNotEmpty(disableCloudCache)){
      disableClouds = SerializationUtils.fromJsonString(disableCloudCache, Set.class);
    }else{
      disableClouds = ManageServiceHelper.getDisabledAppIds();
    }

    String appSql = "select app.fid,app.fbizcloudid from t_meta_bizapp app "
            + " where app.FDEPLOYSTATUS = '2' "
            + " AND app.fid in(" + paramsStr + ")";

    // Maps app id to cloud id for deployed apps, skipping apps whose cloud is in the disabled set.
    Map<String,String> appCloudMap = DB.query(DBRoute.meta, appSql, params, (rs) -> {
      Map<String,String> appCloudMapping = new HashMap<>(16);
      while (rs.next()) {
        String cloudId = rs.getString(2);
        if(disableClouds.contains(cloudId)){
          continue;
        }

        appCloudMapping.put(rs.getString(1),rs.getString(2));
      }
      return appCloudMapping;
    });

    List<TreeNode> treeNodes = new ArrayList<>(32);
    String cloudId;
    String entityName;
    for(Map.Entry<String,String> entry : bdAppMap.entrySet()){
      // An entity is kept only when its app passed the deploy and cloud filters, because
      // appCloudMap has no key for the other apps.
      cloudId = appCloudMap.get(entry.getValue());
      if(StringUtils.isNotEmpty(cloudId)){
        entityName = entiyMap.get(entry.getKey());
        treeNodes.add(new TreeNode(cloudId,entry.getKey(),entityName));
      }
    }

    return treeNodes;
  }

  /**
   * Opens any form with optional custom params and close callback; null arguments are simply not
   * set.
   */
  private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
    FormShowParameter param = new FormShowParameter();
    param.getOpenStyle().setShowType(showType);
    param.setFormId(formId);
    if (params != null) {
      param.setCustomParams(params);
    }
    if (closeCallBack != null) {
      param.setCloseCallBack(closeCallBack);
    }
    getView().showForm(param);
  }

  /**
   * Routes dialog results by action id: the bitmap-restore progress form, the field-rule dialog
   * and the add-entity dialog. Any other id is treated as the org list opened by orgF7Select,
   * whose action id is the current entity's primary key.
   */
  @Override
  public void closedCallBack(ClosedCallBackEvent e) {
    super.closedCallBack(e);
    String actionId = e.getActionId();
    if (BUTTON_REL_RESTORE.equals(actionId)) {
      Object data = e.getReturnData();
      // The progress form returns true once the restore has finished, and the restore button is
      // then hidden on this page.
      if (data != null && (Boolean) data) {
        getView().setVisible(false, BUTTON_REL_RESTORE);
      }
    } else  if (SELECTFIELD_RULE.equals(actionId)) {
      Object baseObject = getModel().getValue(MAIN_BASE_DATA);
      if (baseObject == null) {
        getView().showTipNotification(ResManager.loadKDString(getSelectBasedataFirst(),
            "BDCtrlStrategeFormPlugin_3", SYSTEM_TYPE));
        return;
      }
      // The dialog returns the org under "currentOrg" and the rule text under that org. Storing
      // the text under the same key lets saveAllData and the next hyperlink pick it up, and the
      // page is marked modified.
      if (e.getReturnData() != null) {
        @SuppressWarnings("unchecked")
        Map<String, String> returnValue = (HashMap<String, String>) e.getReturnData();
        String orgId = returnValue.get("currentOrg");
        String ruleDefine = returnValue.get(orgId);
        getPageCache().put(orgId, ruleDefine);
        setModifyTrue();
      }
    } else if (REFLESH.equals(actionId)) {
      // The add dialog returns the new entity number and its cloud. The tree is rebuilt, the cloud
      // is expanded and the new entity is clicked, which loads it or first asks to save pending
      // edits.
      Object returnData = e.getReturnData();
      if (returnData instanceof Map) {
        TreeView tree = getView().getControl(CTRL_TREEVIEW_CTRLVIEW);
        tree.deleteAllNodes();
        loadAllCloudTree();
        Map<String, String> data = (Map<String, String>) returnData;
        String entityType = data.get("entityType");
        String clould = data.get("clould");
        // 展开新增节点所在的云
        tree.queryTreeNodeChildren("", clould);
        // 让树形定位到指定的节点
        tree.focusNode(new TreeNode(clould, entityType, ""));
        // 让树形获取焦点
        tree.treeNodeClick(clould, entityType);
      }
    } else {
      // 组织管理策略
      Object baseObject = getModel().getValue(MAIN_BASE_DATA);
      // The org-list result is ignored when no entity is selected; handleOrgSelect also checks
      // that the action id matches the entity.
      if (baseObject == null) {
        getView().showTipNotification(ResManager.loadKDString(getSelectBasedataFirst(),
            "BDCtrlStrategeFormPlugin_3", SYSTEM_TYPE));
        return;
      }
      handleOrgSelect(e, baseObject, actionId);
    }
  }

  /**
   * Reacts to header and grid edits. It warns on an empty strategy, confirms a view change that
   * would clear the grid, confirms turning on auto-assign, and marks the page modified when the
   * selected tree node is an entity.
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    String propName = e.getProperty().getName();
    // Only the first change in the set is examined.
    Object newValue = e.getChangeSet()[0].getNewValue();
    Object oldValue = e.getChangeSet()[0].getOldValue();
    // 控制策略改变
    if (GRID_CONTROL_STRATEGE.equals(propName)) {
      // A multi-select combo value such as "," counts as empty, just as null or "" does.
      if (null == newValue || StringUtils.isEmpty(newValue.toString())) {
        getView().showTipNotification(getPleaseSelectCtrl());
      } else {
        String newValueStr = newValue.toString();
        newValueStr = newValueStr.replace(",", "").trim();
        if (StringUtils.isEmpty(newValueStr)) {
          getView().showTipNotification(ResManager.loadKDString(getPleaseSelectCtrl(),
              "BDCtrlStrategeFormPlugin_6", SYSTEM_TYPE));
        }
      }
    }

    // 控制视图 改变
    if (MAIN_CONTROL_VIEW.equals(propName)) {
      // A non-blank "flag" means the view was set by code (switch, clear or revert), so no prompt
      // is shown. Otherwise only a change between two different non-null views asks for
      // confirmation.
      String flag = getPageCache().get("flag");
      if (StringUtils.isBlank(flag)) {
        if (newValue instanceof DynamicObject && oldValue instanceof DynamicObject) {
          String newValueId = ((DynamicObject) newValue).getString(PROP_ID);
          String oldValueId = ((DynamicObject) oldValue).getString(PROP_ID);
          if (!newValueId.equals(oldValueId)) {
            int rowCount = getModel().getEntryRowCount(MAIN_LIST);
            // The prompt appears only when the grid has rows to lose; the old id is saved so that
            // a No answer can restore it.
            if (rowCount >= 1) {
              getPageCache().put(OLDVIEW, oldValueId);
              ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_MODVIEW, this);
              getView().showConfirm(
                      ResManager.loadKDString("修改“控制视图”，将清空控制规则，请确认？", "BDCtrlStrategeFormPlugin_7", SYSTEM_TYPE),
                      MessageBoxOptions.YesNo, confirmCallBacks);
            }
          }
        }
      }
    }

    // isIntiNodeData is TRUE while switchBaseDataById writes the stored value, so loading an
    // entity that already has auto-assign on does not prompt. setCtrlStrategy and this branch
    // reset it to FALSE.
    if(MAIN_AUTO_ASSIGN.equals(propName)) {
      if(!Boolean.parseBoolean(getPageCache().get("isIntiNodeData")) && Boolean.TRUE.equals(newValue)) {
        showConfirmForm("autoassign", ResManager.loadKDString("开启自动分配之后，组织新增，设置职能和设置管控单元，均"
                + "会在后台触发自动分配操作，将符合数据分配方案的数据分配给这些组织，确认要开启吗？", "BDCtrlStrategeFormPlugin_56", SYSTEM_TYPE));
      }
      getPageCache().put("isIntiNodeData", Boolean.FALSE.toString());
    }
    // 其他属性改变
    TreeView treeView = getView().getControl(CTRL_TREEVIEW_CTRLVIEW);
    // Edits count as modifications only while an entity node is selected; cloud and app nodes have
    // their editing controls disabled.
    List<String> nodeIds = treeView.getTreeState().getSelectedNodeId();
    if (!CollectionUtils.isEmpty(nodeIds)) {
      boolean isCloud = isCloudTreeNode(nodeIds.get(0));
      boolean isApp = isAppTreeNode(nodeIds.get(0));
      if (!(isCloud || isApp)) {
        setModifyTrue();
      }
    }
  }

  /**
   * Reconciles the grid with the orgs chosen in the org list. Rows with no org, or with an org not
   * in the new selection, are deleted; then one row is added for each newly chosen org, using the
   * default strategy, the link text and a null entry id. Results whose action id differs from the
   * current entity's primary key are ignored.
   */
  private void handleOrgSelect(ClosedCallBackEvent e, Object baseObject, String actionId) {
    if (baseObject != null && actionId.equals(String.valueOf(((DynamicObject) baseObject).getPkValue()))) {
      if (e.getReturnData() instanceof ListSelectedRowCollection) {
        ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
        // 从新选择的组织清单
        List<Long> orgIds = new ArrayList<>(col.size());
        List<String> orgIdsToCache = new ArrayList<>(col.size());

        for (ListSelectedRow row : col) {
          Long orgId = (Long) row.getPrimaryKeyValue();
          orgIds.add(orgId);
          orgIdsToCache.add(String.valueOf(orgId));
        }

        // 缓存新选择的组织，组织有新增时标记为已修改
        addCacheORG(orgIdsToCache);

        // 控制策略已经设置的组织清单
        ArrayList<Long> currentCtrlStra = new ArrayList<Long>();

        // 每次删除一个后需要重新再遍历分录，所以需要循环处理
        boolean isDelete = true;
        // Deleting a row shifts later indexes, so after each deletion the scan restarts from row
        // 0, and the loop ends after a full pass with no deletion. Example: rows A, B, C with B
        // deselected; pass one records A, deletes B and restarts, then pass two sees A and C.
        while (isDelete) {
          isDelete = false;
          int rowNumber = getModel().getEntryRowCount(MAIN_LIST);

          for (int i = 0; i < rowNumber; i++) {
            DynamicObject currentRecord = (DynamicObject) getModel().getValue(GRID_MANAGE_ORG, i);
            if (currentRecord == null || currentRecord.getPkValue() == null) {
              // 处理删除项
              getModel().deleteEntryRow(MAIN_LIST, i);
              setModifyTrue();

              // 标记为再次进入循环进行删除
              isDelete = true;
              break;
            }

            // A null org list counts as "not present", so with it every remaining row would be
            // deleted.
            Long oldOrgId = (Long) currentRecord.getPkValue();
            if (!isExistOldOrg(orgIds, oldOrgId)) {
              // 处理删除项
              getModel().deleteEntryRow(MAIN_LIST, i);
              setModifyTrue();

              isDelete = true;
              break;
            }

            // currentCtrlStra collects orgs already in the grid, so that rows are added only for
            // orgs not yet present; the contains check stops A being recorded twice across
            // restarts.
            if (!currentCtrlStra.contains(oldOrgId)) {
              currentCtrlStra.add(oldOrgId);
            }
          }

        }

        // 获取在增加行的时候默认的策略设定
        String defaultStratege = (String) getModel().getValue(MAIN_DEFAULT_STRATEGE);

        // The stored strategy rows of the entity's view are loaded here and passed to getEntryId
        // for each new row.
        Object baseId = getModel().getValue(MAIN_BASE_DATA);
        boolean baseInsert = false;
        List<CommonObject> strateList = null;
        if (baseId != null) {
          DynamicObject baseData = (DynamicObject) baseId;
          CommonObject baseviewObject = getBaseDateViewID((String) baseData.get("number"));
          if (baseviewObject != null) {
            strateList = getControlStrategeByViewId(baseviewObject.getId());
          }
        }

        // 判断基础资料对应的实体，对应的控制策略配置是否存在
        String selectProperties = "id";
        // The action id equals the entity's primary key and is used as the basedata filter and for
        // setCtrlStrategy.
        String nodeId = e.getActionId();
        QFilter[] filters = new QFilter[] {new QFilter("basedata", "=", nodeId)};
        DynamicObject[] dots = BusinessDataServiceHelper.load(ENTITY_CTRLSTGYFIELDCFG, selectProperties, filters);
        // 配置中不存在,设置字段控制策略字段为只读
        if (null == dots || dots.length == 0) {
          EntryGrid entry = this.getView().getControl(MAIN_LIST);
          entry.setColumnProperty(GRID_FIELD_RULE, "ln", false);
        }
        // 将新加的组织写入到控制清单中
        Iterator<Long> iter = orgIds.iterator();
        // Orgs are appended in the order the list dialog returned them.
        while (iter.hasNext()) {
          Long orgid = iter.next();
          // 如果该组织已经设置了控制清单，则跳过
          if (currentCtrlStra.contains(orgid)) {
            continue;
          }

          getEntryId(strateList);

          // Values go to index rowCount - 1, which is the row just appended.
          int currentRow = getModel().createNewEntryRow(MAIN_LIST);

          currentRow = this.getModel().getEntryRowCount(MAIN_LIST);
          this.getModel().setValue(GRID_FIELD_RULE, OPERATION_NAME, currentRow - 1);
          this.getModel().setValue(GRID_ENTRYID, null, currentRow - 1);
          this.getModel().setValue(GRID_CONTROL_STRATEGE, defaultStratege, currentRow - 1);

          this.getModel().setValue(GRID_MANAGE_ORG, orgid, currentRow - 1);

        }
        // Rebuilds the strategy combo items so that the new rows offer the options allowed for
        // this entity and its default strategy.
        this.setCtrlStrategy(nodeId);
      }
    }
  }

  /**
   * Returns the first non-null entry id in the list, or null for a null, empty or all-null list.
   */
  private String getEntryId(List<CommonObject> strateList) {
    String entryId = null;
    if (strateList == null || strateList.size() <= 0) {
      return entryId;
    }
    for (int m = 0; m < strateList.size(); m++) {
      CommonObject strategeObject = strateList.get(m);
      if (strategeObject.getObject(FENTRY_ID) != null) {
        entryId = (String) strategeObject.getObject(FENTRY_ID);
        return entryId;
      }
    }
    return entryId;
  }

  /**
   * Membership test on boxed ids, so it relies on Long.equals rather than identity.
   */
  private boolean isExistOldOrg(List<Long> orgIds, Long oldOrgId) {
    // 标志老的组织是否有效
    boolean returnValue = false;

    if (orgIds == null) {
      return returnValue;
    }
    return orgIds.contains(oldOrgId) ? true : false;
  }

  /**
   * Hides the add button unless the user has the given permission item on this card form. The app
   * id comes from the show parameter, or from a lookup by form number when the parameter is blank.
   * Save, delete, check, repair and upgrade then stay disabled until treeNodeClick enables them
   * for an entity.
   */
  @Override
  public void afterBindData(EventObject e) {
    long userId = Long.parseLong(RequestContext.get().getUserId());
    String appId = this.getView().getFormShowParameter().getAppId();
    String bizAppId = StringUtils.isBlank(appId) ? BizAppServiceHelp.getAppIdByFormNum(BDCTRSTRATEGE_FORMCARD) : AppMetadataCache.getAppInfo(appId).getId();
    if(!(PermissionServiceHelper.hasSpecificPerm(userId, bizAppId,
            BDCTRSTRATEGE_FORMCARD, "47156aff000000ac"))) {
      getView().setVisible(Boolean.FALSE, BUTTON_ADDNEW);
    }
    getView().setEnable(Boolean.FALSE, BUTTON_SAVE, BUTTON_DELETE, BUTTON_DATA_CHECK,BUTTON_DATA_REPAIR,BUTTON_UPGRADE);
  }

  /**
   * Toolbar dispatcher. The control view and row count are read once before the switch for the
   * add-org case, and adding or deleting grid rows requires an administrator.
   */
  @Override
  public void itemClick(ItemClickEvent evt) {
    String itemkey = evt.getItemKey();
    Object orgObject = getModel().getValue(MAIN_CONTROL_VIEW);
    int rowNumber = getModel().getEntryRowCount(MAIN_LIST);

    switch (itemkey) {
      case BUTTION_NEW:
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
          getView().showTipNotification(ResManager.loadKDString("管理员才可以设置控制规则。",
              "BDCtrlStrategeFormPlugin_8", SYSTEM_TYPE));
          return;
        }
        orgF7Select(orgObject, rowNumber);
        break;
      case BUTTION_DEL:
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
          getView().showTipNotification(ResManager.loadKDString("管理员才可以设置控制规则。",
              "BDCtrlStrategeFormPlugin_8", SYSTEM_TYPE));
          return;
        }
        deleteControlStratege(evt);
        // The modified flag is set whether or not deleteControlStratege removed any row.
        setModifyTrue();
        break;
      case BUTTON_EXITE:
        closePage();
        break;
      case BUTTON_DATA_CHECK:
          dataCheck();
          // Each long-running button is disabled after one click; the next entity switch sets its
          // state again from the stored upgrade status.
          getView().setEnable(Boolean.FALSE, BUTTON_DATA_CHECK);
        break;
      case BUTTON_DATA_REPAIR:
        dataRepair();
        getView().setEnable(Boolean.FALSE, BUTTON_DATA_REPAIR);
        break;
      case BUTTON_UPGRADE:
          upgrade();
          // After upgrade() the page is marked unmodified, because a successful upgrade has
          // reloaded the entity.
          setModifyfalse();
          getView().setEnable(Boolean.FALSE, BUTTON_UPGRADE);
        break;
      // Repairs the leaf flags of a tree entity; the entity counts as tree data only if its type
      // has a fullname property, and otherwise a notice is shown and nothing runs.
      case "btn_fixleaf":
        BaseDataRepairService baseDataRepairService = new BaseDataRepairService();
        Object baseId = getModel().getValue(MAIN_BASE_DATA);
        if (baseId == null) {
          getView().showTipNotification(ResManager.loadKDString(
              "请先选择一个树形基础资料。", "BDCtrlStrategeFormPlugin_31", SYSTEM_TYPE));
          return;
        }
        DynamicObject baseData = (DynamicObject) baseId;
        String entityType = baseData.getString("number");
        // The entity type is resolved through the ORM by the entity number and read as a
        // BasedataEntityType to look up fullname.
        IDataEntityType dataEntityType = ORM.create().getDataEntityType(entityType);
        BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
        DynamicProperty property = basedataEntityType.getProperty("fullname");
        if (null != property) {
          baseDataRepairService.fixTreeBasedataLeaf(entityType);
          getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
              "BDCtrlStrategeFormPlugin_33", SYSTEM_TYPE));
        } else {
          getView().showTipNotification(ResManager.loadKDString(
              "只能处理树形基础资料。", "BDCtrlStrategeFormPlugin_32", SYSTEM_TYPE));
          return;
        }
        break;
      case "bt_clearcache":
        clearcache();
        break;
      case "bt_gen_fill":
        generateIndexAndFillBit();
        break;
      case BUTTON_REL_RESTORE:
        orgRelSolidify();
        break;
      default:
        break;
    }
  }

  /**
   * 关联组织、基础资料字段值位图数据还原
   */
  private void orgRelSolidify() {
    // Runs the relation bitmap restore for the selected entity and then opens a modal progress
    // form for it. When that form closes, closedCallBack can hide the restore button.
    boolean isAdmin = PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()));
    if (!isAdmin) {
      getView().showTipNotification(ResManager.loadKDString("只有管理员才可以执行位图还原操作。",
          "BDCtrlStrategeFormPlugin_51", SYSTEM_TYPE));
      return;
    }
    Object baseId = getModel().getValue(MAIN_BASE_DATA);
    if (baseId == null) {
      getView().showTipNotification(ResManager.loadKDString("受控实体不存在。",
          "BDCtrlStrategeFormPlugin_52", SYSTEM_TYPE));
      return;
    }
    DynamicObject baseData = (DynamicObject) baseId;
    String entity = baseData.getString(NUMBER);

    // The restore is started before the progress form opens, and the form is given the entity
    // number to track.
    BaseDataRelBitRestoreService service = new BaseDataRelBitRestoreService(entity);
    service.relBitRestore();

    FormShowParameter parameter = new FormShowParameter();
    parameter.setFormId("bos_bitsolidify_progress");
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    parameter.setCustomParam("param_entity", entity);
    parameter.setCloseCallBack(new CloseCallBack(this, BUTTON_REL_RESTORE));
    getView().showForm(parameter);
  }

  /**
   * 生成索引并补录数据
   */
  private void generateIndexAndFillBit() {
    // Runs only when an entity is selected and BaseDataCommonService.isNewModel accepts it; in
    // every other case it returns silently.
    Object value = getModel().getValue(MAIN_BASE_DATA);
    if (value != null) {
      DynamicObject entity = (DynamicObject) value;
      BaseDataAutoUpgradeService service = new BaseDataAutoUpgradeService();
      String entityType = entity.getString(NUMBER);
      if (BaseDataCommonService.isNewModel(entityType)) {
        service.generateIndexAndFillBitData(entityType);
      }
    }
  }

  /**
   * Repairs shared-use data of the entity across the control units of its control view. All orgs
   * of the view are fetched, narrowed by getCuOrgs to enabled control units, and passed to
   * repairCushare while a loading mask shows.
   */
  private void clearcache() {
    Object baseId = getModel().getValue(MAIN_BASE_DATA);
    if (baseId == null) {
      getView().showTipNotification(
              ResManager.loadKDString("请先选择左边的基础数据。", "BDCtrlStrategeFormPlugin_3", SYSTEM_TYPE));
      return;
    }
    DynamicObject baseData = (DynamicObject) baseId;
    String entityId = baseData.getString(NUMBER);

    String description = ResManager.loadKDString("请稍后。", "BDCtrlStrategeFormPlugin_49", SYSTEM_TYPE);
    this.getView().showLoading(new LocaleString(description));

    BaseDataRepairService baseDataRepairService = new BaseDataRepairService();
    // The view comes from the entity's stored control view; without one, ctrlview is null here.
    DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityId);
    Long viewId = (Long) ctrlview.getPkValue();
    List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewId(viewId, false);
    // 只保留控制视图中的管控单元组织
    orgIds = getCuOrgs(viewId,orgIds);
    baseDataRepairService.repairCushare(entityId, orgIds);

    this.getView().hideLoading();

    String successmeg = ResManager.loadKDString("执行成功", "BDCtrlStrategeFormPlugin_50", SYSTEM_TYPE);
    this.getView().showSuccessNotification(successmeg);
  }

  /**
   * Queries the org structure of the given view for orgs in orgIds that are marked as enabled
   * control units and returns their ids; try-with-resources closes the DataSet.
   */
  private List<Long> getCuOrgs(Long viewId, List<Long> orgIds){
    QFilter f1 = new QFilter("org", "in", orgIds);
    QFilter f2 = new QFilter("view.id", "=", viewId);
    QFilter f3 = new QFilter("isctrlunit", "=", Boolean.TRUE);
    QFilter f4 = new QFilter("enable", "=", Boolean.TRUE);
    QFilter[] qfilters = null;
    qfilters = new QFilter[] { f1, f2 ,f3 ,f4};
    List<Long> cuOrgIds = new ArrayList<>(16);
    ORM ormOV = ORM.create();
    try (DataSet ds = ormOV.queryDataSet(BDCtrlStrategeFormPlugin.class.getName(),
        ENTITYID_ORG_STRUCTURE, "org.id", qfilters)) {
      for (java.util.Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
        Row row = iter.next();
        Long orgId = row.getLong("org.id");
        if (orgId != null)
          cuOrgIds.add(orgId);
      }
    }
    return cuOrgIds;
  }

  /**
   * Submits the repair to the shared base-data pool with the current RequestContext and waits up
   * to 15 s for it. On timeout or any other failure from get, a notice says the task continues in
   * the background; the future is never cancelled.
   */
  private void dataRepair() {
    Object baseId = getModel().getValue(MAIN_BASE_DATA);
    if (baseId == null) {
      return;
    }
    DynamicObject baseData = (DynamicObject) baseId;
    String entityType = baseData.getString("number");

    // 避免数据量过大，无效执行导致的时间超时，采取异步策略。
    ThreadPool pool = BaseDataThreadPoolUtils.getBdCommonThreadPool();
    // The task result holds a single entry: TRUE with the success text or FALSE with the failure
    // text, which showNotification reads.
    Future<Map<Boolean, String>> future = pool.submit(() -> {
      logger.info("后台独立线程开始执行修复任务");
      Map<Boolean, String> result1 = new HashMap<>(1);
      BaseDataRepairService baseDataRepairService = new BaseDataRepairService();
      if (baseDataRepairService.dataRepair(entityType)) {
        logger.info("数据修复成功");
        result1.put(Boolean.TRUE, ResManager.loadKDString("数据修复成功。", "BDCtrlStrategeFormPlugin_30", SYSTEM_TYPE));
      } else {
        result1.put(Boolean.FALSE, ResManager.loadKDString("数据修复失败。", "BDCtrlStrategeFormPlugin_29", SYSTEM_TYPE));
        logger.info("数据修复失败");
      }
      logger.info("后台独立线程执行修复任务完毕");
      return result1;
    }, RequestContext.get());

    // A KDBizException gets its own message shown as an error; every other exception, including a
    // timeout, gets the background notice.
    try {
      // 最多等待15秒，超时则提示任务转入后台执行
      Map<Boolean, String> result = future.get(15000L, TimeUnit.MILLISECONDS);
      showNotification(result);
    } catch (KDBizException e) {
      logger.error("数据修复任务运行失败...", e);
      getView().showErrorNotification(e.getMessage());
    } catch (Exception e) {
      logger.error("数据修复任务", e);
      getView().showTipNotification(ResManager.loadKDString(
          "因数据量较大，数据修复任务执行耗时较长，该任务将提交由后台独立线程执行，执行结果请查看日志。",
          "BDCtrlStrategeFormPlugin_37", SYSTEM_TYPE));
    }
  }

  /**
   * Shows the TRUE message as a success when it is present, otherwise the FALSE message as a tip.
   */
  private void showNotification(Map<Boolean, String> result) {
    String tip = result.get(Boolean.TRUE);
    if (null == tip) {
      getView().showTipNotification(result.get(Boolean.FALSE));
    } else {
      getView().showSuccessNotification(tip);
    }
  }

  /**
   * Runs the duplicate-range check and then the missing-range check in the pool, waiting up to 15
   * s for the result.
   */
  private void dataCheck() {
    Object baseId = getModel().getValue(MAIN_BASE_DATA);
    if (baseId == null) {
      return;
    }
    DynamicObject baseData = (DynamicObject) baseId;
    String entityType = baseData.getString("number");

    // 避免数据量过大，无效执行导致的时间超时，采取异步策略。
    ThreadPool pool = BaseDataThreadPoolUtils.getBdCommonThreadPool();
    Future<Map<Boolean, String>> future = pool.submit(() -> {
      logger.info("后台独立线程开始执行检查校验任务...");
      BaseDataRepairService baseDataRepairService = new BaseDataRepairService();
      Map<Boolean, String> result1 = new HashMap<>(1);
      // A duplicate stops the task early, so the missing-range check runs only when no duplicates
      // were found.
      if (baseDataRepairService.checkHasDuplicateData(entityType)) {
        result1.put(Boolean.FALSE,
            ResManager.loadKDString("数据校验失败：存在重复的使用范围数据。", "BDCtrlStrategeFormPlugin_27", SYSTEM_TYPE));
        logger.info("数据校验失败：存在重复的使用范围数据，后台独立线程检查校验完毕...");
        return result1;
      }
      if (baseDataRepairService.checkIsLackingOfData(entityType)) {
        logger.info("数据校验失败：缺少使用范围数据...");
        result1.put(Boolean.FALSE,
            ResManager.loadKDString("数据校验失败：缺少使用范围数据。", "BDCtrlStrategeFormPlugin_34", SYSTEM_TYPE));
      } else {
        logger.info("数据校验成功：不存在重复的使用范围数据...");
        result1.put(Boolean.TRUE,
            ResManager.loadKDString("数据校验成功：不存在重复的使用范围数据。", "BDCtrlStrategeFormPlugin_28", SYSTEM_TYPE));
      }
      logger.info("后台独立线程检查校验完毕...");
      return result1;
    }, RequestContext.get());
    try {
      // 最多等待15秒，超时则提示任务转入后台执行
      Map<Boolean, String> result = future.get(15000L, TimeUnit.MILLISECONDS);
      showNotification(result);
    } catch (Exception e) {
      logger.error("数据检查任务", e);
      getView().showTipNotification(ResManager.loadKDString(
          "因数据量较大，检查任务执行耗时较长，该任务将提交由后台独立线程执行，执行结果请查看日志。",
          "BDCtrlStrategeFormPlugin_36", SYSTEM_TYPE));
    }
  }

  /**
   * 数据模型升级：
   * 1.检查使用范围数据是否重复或缺失，存在问题时升级失败
   * 2.检查通过后执行位图模型升级
   */
  private void upgrade() {
    // Waits up to 30 s, twice the check and repair wait. On success it reloads the entity so that
    // the upgrade status, the button states and the restore button reflect the new model.
    Object baseId = getModel().getValue(MAIN_BASE_DATA);
    if (baseId == null) {
      return;
    }
    DynamicObject baseData = (DynamicObject) baseId;
    String entityType = baseData.getString("number");
    // 避免数据量过大，无效执行导致的时间超时，采取异步策略。
    ThreadPool pool = BaseDataThreadPoolUtils.getBdCommonThreadPool();
    // The same two checks as dataCheck gate the upgrade; either failure returns FALSE before
    // handleBitMapUpgrade runs.
    Future<Map<Boolean, String>> future = pool.submit(() -> {
      logger.info("后台独立线程开始执行升级任务...");
      Map<Boolean, String> result1 = new HashMap<>(1);
      BaseDataRepairService baseDataRepairService = new BaseDataRepairService();
      if (baseDataRepairService.checkHasDuplicateData(entityType)) {
        logger.info("模型升级失败。存在重复的使用范围数据，请先修复");
        result1.put(Boolean.FALSE,
            ResManager.loadKDString("模型升级失败。存在重复的使用范围数据，请先修复。", "BDCtrlStrategeFormPlugin_26", SYSTEM_TYPE));
        return result1;
      }

      if (baseDataRepairService.checkIsLackingOfData(entityType)) {
        logger.info("模型升级失败。缺少使用范围数据，请先修复...");
        result1.put(Boolean.FALSE,
            ResManager.loadKDString("模型升级失败。缺少使用范围数据，请先修复。", "BDCtrlStrategeFormPlugin_55", SYSTEM_TYPE));
        return result1;
      }

      BaseDataBitMapUpgradeService baseDataBitMapUpgradeService = new BaseDataBitMapUpgradeService();

      baseDataBitMapUpgradeService.handleBitMapUpgrade(entityType);

      result1.put(Boolean.TRUE, ResManager.loadKDString("模型升级成功。", "BDCtrlStrategeFormPlugin_25", SYSTEM_TYPE));
      logger.info("后台独立线程执行升级任务完毕， 模型升级成功");

      return result1;
    }, RequestContext.get());
    try {
      // 最多等待30秒，超时则提示任务转入后台执行
      Map<Boolean, String> result = future.get(30000L, TimeUnit.MILLISECONDS);
      showNotification(result);
      if (result.containsKey(Boolean.TRUE)) {
        // 切换一下基础资料，刷新状态
        this.switchBaseDataById(entityType);
        setModifyfalse();
      }
    } catch (Exception e) {
      logger.error("模型升级", e);
      getView().showTipNotification(ResManager.loadKDString(
          "因数据量较大，模型升级任务执行耗时较长，该任务将提交由后台独立线程执行，执行结果请查看日志。",
          "BDCtrlStrategeFormPlugin_38", SYSTEM_TYPE));
    }
  }

  /**
   * Opens the default-strategy form as a new record; its REFLESH callback rebuilds the tree and
   * focuses the added entity.
   */
  private void showAddBdViewForm() {

    CloseCallBack closeCallBack = new CloseCallBack(this, REFLESH);
    showBaseForm(ENTITY_BDDEFCTRLSTRTGY, null, closeCallBack, ShowType.Modal, null);
  }

  /**
   * A non-blank pkId opens that record in edit status; a null or blank pkId opens a new one.
   */
  private void showBaseForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType,
      String pkId) {
    BaseShowParameter param = new BaseShowParameter();
    param.getOpenStyle().setShowType(showType);
    param.setFormId(formId);
    if (params != null) {
      param.setCustomParams(params);
    }
    if (pkId != null && pkId.trim().length() > 0) {
      param.setPkId(pkId);
      param.setStatus(OperationStatus.EDIT);
    }
    if (closeCallBack != null) {
      param.setCloseCallBack(closeCallBack);
    }
    getView().showForm(param);
  }

  /**
   * 关闭页面
   */
  private void closePage() {
    // Shares its rule with beforeClosed: unsaved changes ask first, and a Yes answer sets
    // IS_CONFIRM and closes again, which beforeClosed then lets through.
    boolean isChanged = isModify();
    if (isChanged && !isConfirm()) {
      showConfirmForm(CONFIRM_UPDATE);

    } else {
      getView().close();
    }
  }

  /**
   * Cancels the close and asks when there are unsaved changes that have not been confirmed; after
   * one confirmation, later closes never ask again on this page.
   */
  @Override
  public void beforeClosed(BeforeClosedEvent e) {
    boolean isChanged = isModify();
    if (isChanged && !isConfirm()) {
      showConfirmForm(CONFIRM_UPDATE);
      e.setCancel(true);
    }
  }

  /**
   * The default message asks whether to leave despite changes; CONFIRM_UPDATE is its callback id.
   */
  private void showConfirmForm(String actionId) {
    showConfirmForm(actionId, ResManager.loadKDString("数据已经改变，是否继续退出？",
            "BDCtrlStrategeFormPlugin_10", SYSTEM_TYPE));
  }

  private void showConfirmForm(String actionId,String message) {
    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(actionId, this);
    getView().showConfirm(message, MessageBoxOptions.YesNo, confirmCallBacks);
  }

  /**
   * Dispatches confirm answers. CONFIRM_UPDATE closes on Yes, CONFIRM_DELETE deletes on Yes,
   * add-new and view-change have their own handlers, and "autoassign" reverts on No. Any other id
   * is a node id from treeNodeClick or search: Yes saves first, and then the node is loaded either
   * way, so No discards the pending edits.
   */
  @Override
  public void confirmCallBack(MessageBoxClosedEvent e) {
    String callBackId = e.getCallBackId();

    if (CONFIRM_UPDATE.equals(callBackId)) {
      if (e.getResult() == MessageBoxResult.Yes) {
        this.setConfirmTrue();
        this.getView().close();
      }
    } else {
      if (callBackId.equals(CONFIRM_DELETE)) {
        if (e.getResult() == MessageBoxResult.Yes) {
          deleteBdViewFromView();
        }
      } else {
        if (CONFIRM_ADDNEW.equals(callBackId)) {
          this.confirmCallBack_CONFIRM_ADDNEW(e);
        } else {
          if (CONFIRM_MODVIEW.equals(callBackId)) {
            this.confirmCallBack_CONFIRM_MODVIEW(e);
          } else if (MAIN_AUTO_ASSIGN.equals(callBackId)) {
            // Setting FALSE fires propertyChanged again, but a FALSE value never prompts.
            if(e.getResult() == MessageBoxResult.No) {
              getModel().setValue(MAIN_AUTO_ASSIGN, Boolean.FALSE);
            }
            return;
          } else {
            // The target node is loaded after a save or a discard, its combos are rebuilt, the
            // flag is cleared and the mutex is taken for it.
            if (e.getResult() == MessageBoxResult.Yes) {
              saveAllData();
            }
            switchBaseDataById(callBackId);
            setCtrlStrategy(callBackId);
            setModifyfalse();
            checkLockField(callBackId);
          }
        }
      }
    }
  }

  /**
   * The add form opens whether or not the user saved; answering No leaves the unsaved edits in
   * place until the tree refresh.
   */
  private void confirmCallBack_CONFIRM_ADDNEW(MessageBoxClosedEvent e) {
    if (e.getResult() == MessageBoxResult.Yes) {
      saveAllData();
    }
    showAddBdViewForm();
  }

  /**
   * Yes clears the grid for the new view. No restores the view id saved in OLDVIEW and sets "flag"
   * first so that the revert does not prompt again.
   */
  private void confirmCallBack_CONFIRM_MODVIEW(MessageBoxClosedEvent e) {
    if (e.getResult() == MessageBoxResult.Yes) {
      cleanAllEntry();
    } else {
      String oldValueStr = getPageCache().get(OLDVIEW);
      getPageCache().put("flag", "flag");
      getModel().setValue(MAIN_CONTROL_VIEW, oldValueStr);
    }
  }

  /**
   * Deletes the control configuration of the focused node after checks: a default-strategy record
   * must exist, it must not be a system record, and the node must not be a cloud or app.
   */
  private void deleteBdViewFromView() {
    TreeView systeTtree = this.getControl(CTRL_TREEVIEW_CTRLVIEW);
    // 获取当前焦点节点
    Map<String, Object> fcousNode = systeTtree.getTreeState().getFocusNode();
    if (null == fcousNode || fcousNode.isEmpty()) {
      return;
    }
    Object nodeId = fcousNode.get(PROP_ID);
    if (nodeId == null || StringUtils.isEmpty(nodeId.toString())) {
      return;
    }
    // 查询需要删除的主表数据(默认基础数据主表)
    DynamicObjectCollection baseDataDels = QueryServiceHelper.query(BD_BDDEFCTRLSTRTGY, "id,issystem",
        new QFilter[] {new QFilter("basedataid", "=", nodeId)});
    // The query is by basedataid equal to the node id, so cloud and app ids normally return
    // nothing and stop here.
    if (baseDataDels == null || baseDataDels.size() == 0) {
      getView().showErrorNotification(
          ResManager.loadKDString("未查询到需要删除的数据。", "BDCtrlStrategeFormPlugin_11", SYSTEM_TYPE));
      return;
    }

    // 预置的单据不能删除
    if (baseDataDels.size() > 0) {
      // Only the first matching record's issystem flag is checked.
      boolean issystem = baseDataDels.get(0).getBoolean("issystem");
      if (issystem) {
        getView().showErrorNotification(
            ResManager.loadKDString("预置数据不能删除。", "BDCtrlStrategeFormPlugin_12", SYSTEM_TYPE));
        return;
      }

    }
    // 云、应用节点不能删除，只能删除业务对象
    boolean isCloud = isCloudTreeNode(nodeId.toString());
    boolean isApp = isAppTreeNode(nodeId.toString());
    if (isCloud || isApp) {
      getView().showErrorNotification(
          ResManager.loadKDString("请选择业务对象。", "BDCtrlStrategeFormPlugin_13", SYSTEM_TYPE));
      return;
    }
    deleteBdViewFromView_1(baseDataDels, nodeId, systeTtree);

  }

  /**
   * Deletes in dependency order inside a new transaction: the per-unit strategy records of the
   * entity's view, then the view record, then the default-strategy record. It then clears the
   * caches, rebuilds the tree, resets the form and writes an operation log. Any exception marks
   * rollback and shows an error instead of propagating.
   */
  private void deleteBdViewFromView_1(DynamicObjectCollection baseDataDels, Object nodeId, TreeView systeTtree) {
    String opDescription;
    try (TXHandle h = TX.requiresNew()) {
      try {
        // 默认数据配置表ID
        Object baseDataDelId = baseDataDels.get(0).get(PROP_ID);
        Object baseDataViewId = null;
        // 数据管控配置表-多个管控单元id
        List<Object> bdctrlstrtgyIds = new ArrayList<>();
        DynamicObject[] baseDataViews = BusinessDataServiceHelper.load(ENTITY_BDBASEDATAVIEW, PROP_ID,
            new QFilter[] {new QFilter("basedata", "=", nodeId)});
        if (baseDataViews != null && baseDataViews.length > 0) {
          baseDataViewId = baseDataViews[0].getPkValue();
          // 判断是否存在数据管控数据，存在先删除
          DynamicObject[] bdctrlstrtgys = BusinessDataServiceHelper.load(ENTITY_BDCTRLSTRTGY, PROP_ID,
              new QFilter[] {new QFilter(PROP_BASEDATAVIEW, "=", baseDataViewId)});
          if (bdctrlstrtgys != null && bdctrlstrtgys.length > 0) {
            Arrays.stream(bdctrlstrtgys).forEach(bdctrlstrtgy -> {
              bdctrlstrtgyIds.add(bdctrlstrtgy.getPkValue());
            });
          }
        }
        // 先删除从表,再删除主表
        if (bdctrlstrtgyIds.size() > 0) {
          MainEntityType bdctrlstrtgyType = EntityMetadataCache.getDataEntityType(ENTITY_BDCTRLSTRTGY);
          DeleteServiceHelper.delete(bdctrlstrtgyType, bdctrlstrtgyIds.toArray());
        }
        if (null != baseDataViewId && StringUtils.isNotEmpty(baseDataViewId.toString())) {
          // 删除数据管控视图表数据
          MainEntityType baseDataViewType = EntityMetadataCache.getDataEntityType(ENTITY_BDBASEDATAVIEW);
          DeleteServiceHelper.delete(baseDataViewType, new Object[] {baseDataViewId});
        }
        if (null != baseDataDelId && StringUtils.isNotEmpty(baseDataDelId.toString())) {
          MainEntityType baseDataDelType = EntityMetadataCache.getDataEntityType(ENTITY_BDDEFCTRLSTRTGY);
          DeleteServiceHelper.delete(baseDataDelType, new Object[] {baseDataDelId});
        }
        // 删除默认数据控制配置缓存信息
        BaseDataCtrlCacheMrg.getType4CtrlStrgy();
        // Clears the whole local control cache and then the use-range cache entries prefixed by
        // this entity's id.
        BaseDataCtrlCacheMrg.getLocalCtrlCache().clear();
        BaseDataCtrlCache.clearWithPrefixBaseDataUseRange(nodeId.toString());
        // 刷新所有树节点
        systeTtree.deleteAllNodes();
        loadAllCloudTree();
        cleanAllValue();
        cleanAllEntry();
        setModifyfalse();
        logger.info("删除成功后记录上机操作日志。");
        opDescription = String.format(ResManager.loadKDString("基础资料%1$s，删除成功。",
                "BDCtrlStrategeFormPlugin_53", SYSTEM_TYPE),nodeId);
        List<BaseDataCtrlLog> bdCtrlLogs = new ArrayList<>(1);
        BaseDataCtrlLog log = new BaseDataCtrlLog("base", ENTITY_BDDEFCTRLSTRTGY, "delete", RequestContext.get().getOrgId(), opDescription);
        bdCtrlLogs.add(log);
        BDCtrlLogServiceHelper.saveLogBatch(bdCtrlLogs);
        logger.info("orgid{}，记录上机操作日志成功。", RequestContext.get().getOrgId());
        getView().showSuccessNotification(
          ResManager.loadKDString("删除成功。", "BDCtrlStrategeFormPlugin_14", SYSTEM_TYPE));
      } catch (Exception e1) {
        // markRollback is guarded so that a failure there is only logged and the error message is
        // still shown.
        try {
          h.markRollback();
        } catch (Exception ex) {
          logger.error(ex.getMessage());
        }
        logger.error(e1);
        getView().showErrMessage(
            ResManager.loadKDString("删除数据错误。", "BDCtrlStrategeFormPlugin_15", SYSTEM_TYPE), "");
      }
    }
  }

  /**
   * 清空所有视图
   */
  private void cleanAllValue() {
    // "flag" is set just before the view is cleared so that propertyChanged does not prompt; the
    // other fields are reset to empty strings.
    getModel().setValue(MAIN_BASE_DATA, null);
    getModel().setValue(MAIN_APP, null);
    getPageCache().put("flag", "flag");
    getModel().setValue(MAIN_CONTROL_VIEW, null);
    getModel().setValue(MAIN_TYPE, "");
    getModel().setValue(MAIN_DEFAULT_STRATEGE, "");
    getModel().setValue(UPGRADE_STATUS, "");
    getModel().setValue(SYNC_DATA, "");
  }

  /**
   * 保存所有数据：
   * 1.基础资料
   * 2.默认管控策略
   * 3.管控视图
   */
  private void saveAllData() {
    // Validates, then writes everything in a new transaction: the default-strategy record, the
    // view record, and one strategy record per grid row with its detail and field rules. Records
    // of orgs removed since loading are deleted, an operation log is written and the entity is
    // reloaded. An exception marks rollback and is rethrown.
    try (TXHandle h = TX.requiresNew()) {
      try {
        Object mainType = getModel().getValue(MAIN_TYPE);
        Object controlView = getModel().getValue(MAIN_CONTROL_VIEW);
        Object stratege = getModel().getValue(MAIN_DEFAULT_STRATEGE);
        Object appSystem = getModel().getValue(MAIN_APP);
        int rowNumber = getModel().getEntryRowCount(MAIN_LIST);

        // A validation failure returns without saving; the tip has already been shown.
        if (!saveAllDataVerify(mainType, controlView, stratege, appSystem, rowNumber))
          return;

        // 当前用户编码的基础资料
        Object baseId = getModel().getValue(MAIN_BASE_DATA);
        if (null == baseId) {
          return;
        }

        DynamicObject baseData = (DynamicObject) baseId;
        saveBaseData(mainType, controlView, stratege, appSystem, baseData);

        // 判断是否数据视图是否存在，不存在，则需要添加
        DynamicObject baseView = saveBaseView(controlView, baseData);

        String creator = RequestContext.get().getUserId();
        Date curDate = TimeServiceHelper.now();

        List<String> orgList = new ArrayList<>(16);

        // Local control caches for this entity are cleared before writing, so later lookups read
        // the saved strategy instead of stale entries.
        BaseDataCtrlCacheMrg.getLocalCtrlCache().clear();
        // 清除控制策略的本地缓存
        BaseDataCtrlCache.clearWithPrefixBaseDataUseRange(baseData.get("number").toString());
        // Every grid row is expected to carry an org here, since its primary key is read without a
        // null check.
        DynamicObjectCollection doc = getModel().getEntryEntity(ENTITY_DETAIL);
        List<Long> orgIds = new ArrayList<>(doc.size());
        for (DynamicObject obj : doc) {
          orgIds.add((Long) ((DynamicObject) obj.get(GRID_MANAGE_ORG)).getPkValue());
        }
        // Existing strategy records for the view and the grid's orgs are loaded once; each row
        // then scans them for the one whose cu_id equals its org.
        QFilter[] qFilters = new QFilter[] { new QFilter(PROP_BASEDATAVIEW, "=", baseView.getString(PROP_ID)),
                new QFilter(PROP_CU, "in", orgIds) };
        Map<Object, DynamicObject> bdCtrlStrtgys = BusinessDataServiceHelper
                .loadFromCache(ENTITY_BDCTRLSTRTGY, qFilters);
        List<String> orgNumberList = new ArrayList<>(16);

        // 处理分录数据
        DynamicObject[] controlStrategeArr = new DynamicObject[rowNumber];

        // Each row yields one strategy record at the same index in controlStrategeArr, so all rows
        // are saved in one call.
        for (int controlIndex = 0; controlIndex < rowNumber; controlIndex++) {
          // 获取到组织
          DynamicObject orgDYObject = doc.get(controlIndex);

          DynamicObject org = (DynamicObject) orgDYObject.get(GRID_MANAGE_ORG);
          Long orgId = (Long) org.getPkValue();

          orgList.add(String.valueOf(orgId));

          String orgNumber = org.getString(PROP_NUMBER);
          orgNumberList.add(orgNumber);

          // 判断下是否已存在该组织的管控记录
          DynamicObject controlStratege = null;
          Collection<DynamicObject> bdCtrlStrtgyObjs = bdCtrlStrtgys.values();
          // The scan does not break on a match, so if several records share the org, the last one
          // scanned is used.
          for (DynamicObject bdCtrlStrtgyObj : bdCtrlStrtgyObjs) {
            if (orgId.equals(bdCtrlStrtgyObj.get("cu_id"))) {
              controlStratege = bdCtrlStrtgyObj;
            }
          }

          // 如果不存在,则写入新的记录
          if (controlStratege == null) {
            controlStratege = BusinessDataServiceHelper.newDynamicObject(ENTITY_BDCTRLSTRTGY);
            controlStratege.set(PROP_BASEDATAVIEW, baseView.getString(PROP_ID));

            controlStratege.set(PROP_CU, orgId);

            controlStratege.set(PROP_CREATOR, creator);
            controlStratege.set(PROP_CREATETIME, curDate);
          }

          // 获取控制策略分录
          DynamicObjectCollection detailList = controlStratege.getDynamicObjectCollection(ENTITY_DETAIL);
          DynamicObject detailStratege = null;
          String ctrlStrategeObject = (String) getModel().getValue(GRID_CONTROL_STRATEGE, controlIndex);
            // Only the first detail row is updated. A missing one is created with the org as
            // create org, manage strategy 2 and control type "S"; a null detail list throws a
            // system error.
            if (detailList != null && detailList.size() > 0) {
                detailStratege = detailList.get(0);
            } else {
                detailStratege = new DynamicObject(detailList != null ? detailList.getDynamicObjectType() : null);
                detailStratege.set(PROP_CREATE_ORG, orgId);
                detailStratege.set(PROP_MANAGE_STRATEGE, 2);
                detailStratege.set(PROP_CTRLTYPE, "S");

                if (detailList != null) {
                    detailList.add(detailStratege);
                } else {
                    logger.error("detailList == null");
                    throw new KDException(BosErrorCode.systemError);
                }
            }
            // For tree entities the grid shows the localized 自由分配 text in place of "2" (see
            // switchBaseDataById_1), so that text is mapped back to "2" before storing.
            if (ResManager.loadKDString("自由分配", "BDCtrlStrategeFormPlugin_59", SYSTEM_TYPE)
                    .equals(ctrlStrategeObject)) {
                ctrlStrategeObject = "2";
            }
            detailStratege.set(PROP_CTRL_STRATEGE, ctrlStrategeObject);

          DynamicObjectCollection ruleList = detailStratege.getDynamicObjectCollection(ENTITY_RULE);
            // An empty rule list is filled from cached rule text when the dialog was used for this
            // org, otherwise from the field-control config rows for the entity.
            if (ruleList == null || ruleList.size() <= 0) {
                if (null == ruleList) {
                    throw new KDException(BosErrorCode.systemError);
                } else {
                    // 获取缓存中的业务对象字段设置
                    String lastRule = getPageCache().get(orgNumber);
                    if (StringUtils.isNotEmpty(lastRule)) {
                        // Cached rule text is split on ';' into entries and each entry on '-' into
                        // three parts, taking the text after the first ':'. Example:
                        // "f:name-s:true-u:false" gives field number name, share YES, update NO
                        // and seq 1. An entry with fewer parts throws, and the save rolls back.
                        String[] fieldArray = lastRule.split(";");
                        for (int i = 0; i < fieldArray.length; i++) {
                            String[] field = fieldArray[i].split("-");
                            String numberValue = field[0].split(":")[1];
                            String allowShare = field[1].split(":")[1];
                            String allowUpdate = field[2].split(":")[1];
                            DynamicObject filedRule = new DynamicObject(ruleList.getDynamicObjectType());
                            filedRule.set(PROP_SEQ, i + 1);
                            filedRule.set(PROP_FIELDNUMBER, numberValue);
                            filedRule.set(PROP_ISALLOWSHARE, Boolean.parseBoolean(allowShare) ? YES : NO);
                            filedRule.set(PROP_ISALLOWUPDATE, Boolean.parseBoolean(allowUpdate) ? YES : NO);
                            ruleList.add(filedRule);
                        }
                    } else {
                        String selectFields = "name ,number ,isallowshare ,isallowupdate";
                        QFilter[] filters =
                                new QFilter[] { new QFilter(MAIN_BASE_DATA, "=", baseData.get("number").toString()) };
                        DynamicObject[] dots =
                                BusinessDataServiceHelper.load(ENTITY_CTRLSTGYFIELDCFG, selectFields, filters);
                        int i = 0;
                        // Config values go through Boolean.parseBoolean, so only "true" in any
                        // case gives YES; null and any other text give NO. seq starts at 1.
                        for (DynamicObject dot : dots) {
                            String numberValue = dot.getString(PROP_NUMBER);
                            String allowShare = dot.getString(PROP_ISALLOWSHARE);
                            String allowUpdate = dot.getString(PROP_ISALLOWUPDATE);
                            DynamicObject filedRule = new DynamicObject(ruleList.getDynamicObjectType());
                            filedRule.set(PROP_SEQ, ++i);
                            filedRule.set(PROP_FIELDNUMBER, numberValue);
                            filedRule.set(PROP_ISALLOWSHARE, Boolean.parseBoolean(allowShare) ? YES : NO);
                            filedRule.set(PROP_ISALLOWUPDATE, Boolean.parseBoolean(allowUpdate) ? YES : NO);
                            ruleList.add(filedRule);
                        }
                    }
                }
            } else {
                // 用缓存中的字段设置更新已有规则，不存在的规则追加
                String lastRule = getPageCache().get(orgNumber);
                // For existing rules, the cached text updates rules with a matching field number
                // and appends the rest. Seq is renumbered by position in the cached text, while
                // rules absent from it keep their old values.
                if (StringUtils.isNotEmpty(lastRule)) {
                    String[] fieldArray = lastRule.split(";");
                    for (int i = 0; i < fieldArray.length; i++) {
                        String[] field = fieldArray[i].split("-");
                        String numberValue = field[0].split(":")[1];
                        String number = field[0].split(":")[0];
                        String allowShare = field[1].split(":")[1];
                        String allowUpdate = field[2].split(":")[1];
                        // needAdd stays true only when no existing rule has this field number, so
                        // a matched rule is updated in place rather than added again.
                        DynamicObject filedRule = null;
                        boolean needAdd = true;
                        for (DynamicObject rule : ruleList) {
                            if (numberValue.equals(rule.get(PROP_FIELDNUMBER))) {
                                filedRule = rule;
                                needAdd = false;
                                break;
                            }
                        }
                        if (filedRule == null) {
                            filedRule = new DynamicObject(ruleList.getDynamicObjectType());
                        }
                        filedRule.set(PROP_SEQ, i + 1);
                        filedRule.set(PROP_FIELDNUMBER, numberValue);
                        filedRule.set(PROP_ISALLOWSHARE, Boolean.parseBoolean(allowShare) ? YES : NO);
                        filedRule.set(PROP_ISALLOWUPDATE, Boolean.parseBoolean(allowUpdate) ? YES : NO);
                        if (needAdd) {
                            ruleList.add(filedRule);
                        }
                    }
                }
            }
            controlStrategeArr[controlIndex] = controlStratege;
        }

        // All records are saved in one call inside the outer transaction.
        SaveServiceHelper.save(controlStrategeArr);
        // The loaded-org list is read before addLoadedOrg merges the current rows, so it still
        // reflects the orgs present at load or at the last save.
        List<String> allLoadedOrg = getAllLodedCacheOrg();

        if (!CollectionUtils.isEmpty(orgList) && controlStrategeArr.length > 0) {
          addCacheORG(orgList);
          addLoadedOrg(orgList);
        }

        List<Long> deleteOrgs = new ArrayList<>(16);
        // Example: loaded "101,102,103" with grid orgs 101 and 103; the record of org 102 for this
        // view is deleted, and the loaded set is reset to the grid's orgs.
        if (!CollectionUtils.isEmpty(allLoadedOrg)) {
          for (String oldOrg : allLoadedOrg) {
            // 已加载但当前分录中不存在的组织，其管控记录需要删除
            if (StringUtils.isNotEmpty(oldOrg) && !orgList.contains(oldOrg.trim())) {
              deleteOrgs.add(Long.valueOf(oldOrg));
            }
          }
        }
        if (!CollectionUtils.isEmpty(deleteOrgs)) {
          QFilter[] qf = new QFilter[] { new QFilter(PROP_BASEDATAVIEW, "=", baseView.getString(PROP_ID)),
                  new QFilter(PROP_CU, "in", deleteOrgs) };
          // The delete is scoped to this entity's view, so records of the same orgs under other
          // views are untouched.
          DeleteServiceHelper.delete(ENTITY_BDCTRLSTRTGY, qf);
          deleteAllLodedCacheORG();
          addLoadedOrg(orgList);
        }

        getView().showSuccessNotification(
                ResManager.loadKDString("保存成功。", "BDCtrlStrategeFormPlugin_16", SYSTEM_TYPE), 2000);
          logger.info("保存成功后记录上机操作日志。");
        String opDescription = String.format(ResManager.loadKDString("%s：基本信息无变动。",
                "BDCtrlStrategeFormPlugin_44", SYSTEM_TYPE),baseData.getString("name"));
        // The log text compares old and new view names and default-strategy captions; the old view
        // and strategy ids come from what switchBaseDataById put into the page cache. Both
        // differing, one differing or neither selects the message, and with no modification the
        // "no change" text is kept.
        if(isModify()){
          String oldviewid = getView().getPageCache().get("oldView");
          String strtgyid = getView().getPageCache().get("defaultstratege");
          DynamicObjectCollection view = QueryServiceHelper.query(BOS_ORG_VIEWSCHEMA_MAIN,"id,name", new QFilter[]{new QFilter("id", "=",Long.parseLong(oldviewid))});
          DynamicObject dataEntity = this.getModel().getDataEntity();
          MainEntityType dataEntityType = (MainEntityType) dataEntity.getDataEntityType();
          DataEntityPropertyCollection properties = dataEntityType.getProperties();
          ComboProp comboUnitProp = (ComboProp) properties.get(MAIN_DEFAULT_STRATEGE);
          String oldstrtgy = comboUnitProp.getItemByName(strtgyid);
          Object oldview = CollectionUtils.isEmpty(view) ? "" : view.get(0).get("name");
          String newstrtgy = comboUnitProp.getItemByName(stratege.toString());
          String newview = ((DynamicObject) controlView).get("name").toString();
          logger.info("旧的默认控制策略{},新的默认控制策略{},旧的控制视图{},新的控制视图{}",
                  oldstrtgy,newstrtgy,oldview,newview);
          // When both changed, the combined message takes precedence over the single-change
          // messages.
          if(!oldstrtgy.equals(newstrtgy) && !oldview.equals(newview)){
            opDescription = String.format(ResManager.loadKDString("%1$s：控制视图：%2$s——>%3$s，默认控制策略：%4$s——>%5$s。",
                    "BDCtrlStrategeFormPlugin_45", SYSTEM_TYPE),
                    baseData.getString("name"), oldview, newview, oldstrtgy, newstrtgy);
          }else if(!oldstrtgy.equals(newstrtgy)){
            opDescription = String.format(ResManager.loadKDString("%1$s：默认控制策略：%2$s——>%3$s。",
                    "BDCtrlStrategeFormPlugin_47", SYSTEM_TYPE),
                    baseData.getString("name"), oldstrtgy, newstrtgy);
          }else if(!oldview.equals(newview)){
            opDescription = String.format(ResManager.loadKDString("%1$s：控制视图：%2$s——>%3$s。",
                    "BDCtrlStrategeFormPlugin_46", SYSTEM_TYPE),
                    baseData.getString("name"), oldview, newview);
          }
        }
        List<BaseDataCtrlLog> bdCtrlLogs = new ArrayList<>(1);
        BaseDataCtrlLog log = new BaseDataCtrlLog("base", ENTITY_BDDEFCTRLSTRTGY, "save", RequestContext.get().getOrgId(), opDescription);
        bdCtrlLogs.add(log);
        BDCtrlLogServiceHelper.saveLogBatch(bdCtrlLogs);
        logger.info("orgid{}，记录上机操作日志成功。", RequestContext.get().getOrgId());
        // Cached rule texts of the saved orgs are dropped because they are now stored; the entity
        // is then reloaded from the database and the flag is cleared.
        if (!orgNumberList.isEmpty()) {
          getPageCache().batchRemove(orgNumberList);
        }
        String nodeId = baseData.getString("number");
        switchBaseDataById(nodeId);
        setCtrlStrategy(nodeId);
        setModifyfalse();
      } catch (Exception e1) {
        // markRollback is guarded so that its own failure is only logged and the original
        // exception still propagates.
        try {
          h.markRollback();
        } catch (Exception ex) {
          logger.error(ex.getMessage());
        }
        logger.error(e1);
        throw e1;
      }
    }
  }

  /**
   * Checks in order: admin, data type, control view, default strategy, app, then every row's
   * strategy. The first failure shows its tip and returns false.
   */
  private boolean saveAllDataVerify(Object mainType, Object controlView, Object stratege, Object appSystem,
                                    int rowNumber) {
    // 不是管理员不能设置
    if (!PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()))) {
      getView().showTipNotification(
              ResManager.loadKDString("管理员才可以设置管控策略。", "BDCtrlStrategeFormPlugin_17", SYSTEM_TYPE));
      return false;
    }
    if (mainType == null || StringUtils.isEmpty(((String) mainType))) {
      getView().showTipNotification(
              ResManager.loadKDString("资料类型不能为空。", "BDCtrlStrategeFormPlugin_18", SYSTEM_TYPE));
      return false;
    }

    // 控制视图不能为空
    if (controlView == null) {
      getView().showTipNotification(
              ResManager.loadKDString("“控制视图”不能为空。", "BDCtrlStrategeFormPlugin_19", SYSTEM_TYPE));
      return false;
    }

    // 默认管控策略不能为空
    if (stratege == null || StringUtils.isEmpty((String) stratege)) {
      getView().showTipNotification(
              ResManager.loadKDString("默认控制策略不能为空。", "BDCtrlStrategeFormPlugin_20", SYSTEM_TYPE));
      return false;
    }
    if (appSystem == null) {
      getView().showTipNotification(
              ResManager.loadKDString("应用系统不能为空。", "BDCtrlStrategeFormPlugin_21", SYSTEM_TYPE));
      return false;
    }
    // 校验每行分录都已配置控制策略
    DynamicObjectCollection doc = getModel().getEntryEntity(ENTITY_DETAIL);
    for (int controlIndex = 0; controlIndex < rowNumber; controlIndex++) {
      String ctrlStratege = (String) doc.get(controlIndex).get(GRID_CONTROL_STRATEGE);

      if (null == ctrlStratege || StringUtils.isEmpty(ctrlStratege)) {
        getView().showTipNotification(ResManager.loadKDString(getPleaseSelectCtrl(), "BDCtrlStrategeFormPlugin_6", SYSTEM_TYPE));
        return false;
      }
      // Commas are stripped before the second emptiness test, so a value of "," also fails.
      ctrlStratege = ctrlStratege.replace(",", "").trim();
      if (StringUtils.isEmpty(ctrlStratege)) {
        getView().showTipNotification(ResManager.loadKDString(getPleaseSelectCtrl(), "BDCtrlStrategeFormPlugin_6", SYSTEM_TYPE));
        return false;
      }
    }
    return true;
  }

  /**
   * Upserts the view record keyed by the entity number and returns it, so its id can link the
   * strategy records.
   */
  private DynamicObject saveBaseView(Object controlView, DynamicObject baseData) {
    // 判断是否数据视图是否存在，不存在，则需要添加
    DynamicObject baseView = BusinessDataServiceHelper.loadSingle(ENTITY_BDBASEDATAVIEW, "basedata,ctrlview",
            new QFilter[] {new QFilter("basedata", "=", baseData.get("number"))});
    if (baseView != null) {
      baseView.set("ctrlview", controlView);
    } else {
      baseView = BusinessDataServiceHelper.newDynamicObject(ENTITY_BDBASEDATAVIEW);
      baseView.set("basedata", baseData.get("number"));
      baseView.set("ctrlview", controlView);
    }
    SaveServiceHelper.save(new DynamicObject[] {baseView});
    return baseView;
  }

  /**
   * Upserts the default-strategy record keyed by the entity number. A new record also gets the app
   * and default manage strategy "1", while an existing record keeps its app. Strategy, view, type,
   * sync flag, plugin and auto-assign are written each time, and the plugin cache entry is then
   * put or cleared.
   */
  private DynamicObject saveBaseData(Object mainType, Object controlView, Object strategy, Object appSystem,
      DynamicObject baseData) {

    // 获取处理插件
    Object plugin = getModel().getValue(PLUGIN);
    // 判断基础资料基本设置是否存在，如果是则更新，否则，则新增
    QFilter[] filters = new QFilter[] {new QFilter(BASEDATAID, "=", baseData.get("number"))};
    String selectFields =
        "basedataid,appsystem,datatype,defaultctrlstrategy,ctrlview,plugin,issyncdata,autoassign";
    DynamicObject strategyConf = BusinessDataServiceHelper.loadSingle(ENTITY_BDDEFCTRLSTRTGY, selectFields, filters);
    // The app is written only when the record is created, so changing the app of an existing
    // entity has no effect here.
    if (null == strategyConf) {
      strategyConf = BusinessDataServiceHelper.newDynamicObject(ENTITY_BDDEFCTRLSTRTGY);
      strategyConf.set(BASEDATAID, baseData.get("number"));
      strategyConf.set(MAIN_APP, appSystem);
      // 默认管理策略
      strategyConf.set("defaultmanagestrategy", "1");
    }
    strategyConf.set(DEFAULTCTRLSTRATEGY, strategy);
    strategyConf.set(CTRLVIEW, controlView);
    strategyConf.set(DATATYPE, mainType);
    strategyConf.set(SYNC_DATA, getModel().getValue(SYNC_DATA));
    strategyConf.set(PLUGIN, plugin);
    strategyConf.set(MAIN_AUTO_ASSIGN, getModel().getValue(MAIN_AUTO_ASSIGN));

    SaveServiceHelper.save(new DynamicObject[] {strategyConf});

    // A non-blank plugin is cached under the entity number; a blank one removes the cached entry
    // so no stale plugin stays.
    String type = BaseDataCtrlCacheMrg.getType4BaseDataCtrlPlugin();
    if (StringUtils.isNotBlank(plugin)) {
      BaseDataCtrlCacheMrg.putCache(type, baseData.getString("number"), plugin.toString());
    } else {
      BaseDataCtrlCacheMrg.clearCache(type, baseData.getString("number"));
    }
    return strategyConf;

  }

  /**
   * Deletes every selected grid row in one call; the database records of those orgs are removed
   * later by saveAllData.
   */
  private void deleteControlStratege(ItemClickEvent evt) {
    EntryGrid entryGrid = this.getControl(MAIN_LIST);
    // 获取选中行
    int[] indexs = entryGrid.getEntryState().getSelectedRows();
    if (indexs.length > 0) {
      getModel().deleteEntryRows(MAIN_LIST, indexs);
    } else {
      getView().showTipNotification(
              ResManager.loadKDString("请选中待删除行。", "BDCtrlStrategeFormPlugin_22", SYSTEM_TYPE));
    }

  }

  /**
   * Sets the confirm flag that beforeClosed and closePage read; nothing in this class clears it.
   */
  private void setConfirmTrue() {
    String flag = YES;
    getPageCache().put(IS_CONFIRM, flag);
  }

  private boolean isConfirm() {
    boolean isModify = false;
    String flag = getPageCache().get(IS_CONFIRM);
    if (YES.equals(flag)) {
      isModify = true;
    }
    return isModify;
  }

  /**
   * The modified and confirm flags live in the page cache, so they persist across requests of the
   * same page.
   */
  private void setModifyTrue() {
    String flag = YES;
    getPageCache().put(IS_MODIFY, flag);
  }

  private void setModifyfalse() {
    String flag = NO;
    getPageCache().put(IS_MODIFY, flag);
  }

  /**
   * Reads the modified flag; a missing key counts as unmodified.
   */
  private boolean isModify() {
    boolean isModify = false;
    String flag = getPageCache().get(IS_MODIFY);
    if (YES.equals(flag)) {
      isModify = true;
    }
    return isModify;
  }

  /**
   * Opens the multi-select org list with the grid's orgs preselected, filtered to control units of
   * the selected view, and passes the view's treetype and number. The close callback id is the
   * entity's primary key, which closedCallBack and handleOrgSelect use to route the result.
   */
  private void orgF7Select(Object orgObject, int rowNumber) {
    if(orgObject == null) {
      getView().showTipNotification(ResManager.loadKDString("请先选择“控制视图”。",
              "BDCtrlStrategeFormPlugin_2", SYSTEM_TYPE));
      return;
    }

    Object baseObject = getModel().getValue(MAIN_BASE_DATA);
    if (baseObject == null) {
      getView().showTipNotification(ResManager.loadKDString(getSelectBasedataFirst(),
          "BDCtrlStrategeFormPlugin_3", SYSTEM_TYPE));
      return;
    }
    // 默认管控策略不能为空
    Object stratege = getModel().getValue(MAIN_DEFAULT_STRATEGE);
    if (stratege == null || StringUtils.isEmpty((String) stratege)) {
      getView().showTipNotification(
              ResManager.loadKDString("默认控制策略不能为空。", "BDCtrlStrategeFormPlugin_20", SYSTEM_TYPE));
      return;
    }
    // The array is sized to the row count; rows without an org leave a null slot.
    Long[] orgList = new Long[rowNumber];
    for (int i = 0; i < orgList.length; i++) {
      // 获取到组织
      DynamicObject orgDYObject = (DynamicObject) getModel().getValue(GRID_MANAGE_ORG, i);
      if (orgDYObject == null || orgDYObject.getPkValue() == null) {
        continue;
      }
      String strOrgId = String.valueOf(orgDYObject.getPkValue());
      if (StringUtils.isNotEmpty(strOrgId)) {
        Long orgId = Long.valueOf(strOrgId);
        orgList[i] = orgId;
      }
    }
    // The second argument requests a multi-select list.
    ListShowParameter lsp = ShowFormHelper.createShowListForm(ENTITY_ORG, true);
    lsp.setSelectedRows(orgList);

    // 添加授权管理员标识
    lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);

    Object ctrlView = getModel().getValue(MAIN_CONTROL_VIEW);
      if (null == ctrlView) {
          return;
      }
      // Filters are added to the list's own filter list, so they stack on whatever filters it
      // already has.
      ListFilterParameter listFilter = lsp.getListFilterParameter();
      List<QFilter> filters = listFilter.getQFilters();
      Object ctrlViewId = ((DynamicObject) ctrlView).getPkValue();
          // 添加管控视图过滤条件
          filters.add(new QFilter("structure.view", "=", ctrlViewId));
          filters.add(new QFilter("structure.isctrlunit", "=", Boolean.TRUE));
      // 传递控制视图的职能类型
      lsp.setCustomParam("orgFuncId",((DynamicObject) orgObject).getString(TREETYPE));
      // 传递当前控制视图的编码
      lsp.setCustomParam("orgViewSchemeNumber",((DynamicObject) orgObject).getString(PROP_NUMBER));
    // The entity's primary key doubles as the callback id, which lets closedCallBack tell this
    // result apart from the named callbacks.
    lsp.setCloseCallBack(new CloseCallBack(this, String.valueOf(((DynamicObject) baseObject).getPkValue())));
    getView().showForm(lsp);
  }

  /**
   * Cancels the control-view picker when no entity is selected. Otherwise it filters views by
   * treetype, using the org function of the entity's createorg property or "16" when that function
   * is empty. Without a createorg property, no filter is added.
   */
  @Override
  public void beforeF7Select(BeforeF7SelectEvent args) {
    DynamicObject basedata = (DynamicObject) getModel().getValue(MAIN_BASE_DATA);
    if (null == basedata) {
      getView().showTipNotification(
              ResManager.loadKDString("请先选择基础资料。", "BDCtrlStrategeFormPlugin_23", SYSTEM_TYPE));
      args.setCancel(true);
    } else {
      String entityName = basedata.getString("number");
      Map<String, IDataEntityProperty> map = EntityMetadataCache.getDataEntityType(entityName).getAllFields();
      OrgProp pro = (OrgProp) map.get("createorg");
      if (pro != null) {
        String orgFunc = pro.getOrgFunc();
        ListShowParameter listShowParameter = (ListShowParameter) args.getFormShowParameter();
        listShowParameter
        .setCaption(ResManager.loadKDString("控制视图", "BDCtrlStrategeFormPlugin_24", SYSTEM_TYPE));
        // The default-view filter is added only when an org function is set and isGalaxyUltimate()
        // is true.
        if (StringUtils.isEmpty(orgFunc)) {
          listShowParameter.getListFilterParameter().getQFilters().add(new QFilter(TREETYPE, "=", "16"));
        } else {
          listShowParameter.getListFilterParameter().getQFilters().add(new QFilter(TREETYPE, "=", orgFunc));
          if(OrgUnitServiceHelper.isGalaxyUltimate())
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isdefault", "=", "1"));
        }

      }
    }
  }

  /**
   * Builds the cloud tree, caches the extension-app mapping and adjusts the strategy combo. It
   * then hides the restore button and shows auto-assign only to administrators.
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    loadAllCloudTree();
    // 缓存外部应用和其对应的原始系统应用的映射关系
    Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel();
    // The mapping is stored as a big object so that queryTreeNodeChildren can read it on every
    // expand without calling AppHelper.
    this.getPageCache().putBigObject(CACHE_EXT_APP_REL, SerializationUtils.toJsonString(extAppAndOrgnlAppRel));

    // Must run after the tree is built; it only changes combo items and the column tip.
    this.initCtrlInGalaxyUltimate();
    this.getView().setVisible(false, BUTTON_REL_RESTORE);
    this.getView().setVisible(PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId()), MAIN_AUTO_ASSIGN);
  }

  /**
   * 显示视图导航，基础资料必须和云关联
   */
  private void loadAllCloudTree() {
    // Builds the root plus one node per cloud and records the cloud ids in DATA_CLOUD for
    // isCloudTreeNode.
    List<Map<String, String>> bizCloudNodeList = getBizCloud();
    TreeNode rootNode = createRootNode();

    if (bizCloudNodeList != null && bizCloudNodeList.size() > 0) {
      List<String> cloudDataList = new ArrayList<>(16);
      for (int i = 0; i < bizCloudNodeList.size(); i++) {
        Map<String, String> cloud = bizCloudNodeList.get(i);
        TreeNode treeNode = new TreeNode();
        String cid = cloud.get("id");
        treeNode.setId(cid);
        treeNode.setText(cloud.get("name"));
        // Each cloud gets an empty child list; its apps and entities are added by
        // queryTreeNodeChildren when it is expanded.
        treeNode.addChildren(new ArrayList<>());
        treeNode.setParentid(ROOT_ID);
        rootNode.addChild(treeNode);
        cloudDataList.add(cid);
      }
      // DATA_CLOUD is written only when clouds exist, so with no clouds any earlier list stays in
      // the cache.
      getPageCache().put(DATA_CLOUD, SerializationUtils.toJsonString(cloudDataList));
    }

    TreeView tv = this.getControl("treeview");
    tv.addNode(rootNode);
    tv.expand(ROOT_ID);
  }

  /**
   * 返回基础数据所属的业务云：id，name
   */
  private List<Map<String, String>> getBizCloud() {
    // 查询基础数据对应的app
    String dcssql = "select FAPPSYSTEMID from T_BD_DefaultCtrlStrategy ";

    // Collects the distinct apps referenced by default-strategy records, minus disabled apps and,
    // for range-limited admins, apps outside the range. It returns the clouds that are visible,
    // not blacklisted, not disabled, and have at least one of those apps deployed with status '2'
    // and visible. Each map holds "id" and "name", and an empty list is returned when no app
    // remains.
    Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
    if(!CollectionUtils.isEmpty(disabledAppIds)) {
      // Stored only when non-empty; readers call the service again when the entry is missing.
      getPageCache().put(CACHE_DISABLE_APP, SerializationUtils.toJsonString(disabledAppIds));
    }
    Set<String> appSet = DB.query(DBRoute.basedata, dcssql, null, new ResultSetHandler<Set<String>>() {

      @Override
      public Set<String> handle(ResultSet rs) throws SQLException {
        Set<String> appSet = new HashSet<>(32);
        while (rs.next()) {
          String app = rs.getString(1);
          if(!disabledAppIds.contains(app)){
            appSet.add(app);
          }
        }
        return appSet;
      }
    });

//  若当前用户有授权管理员要根据授权范围过滤
    long userId = RequestContext.get().getCurrUserId();
    AdminAppResult adminAppResult = PermissionServiceHelper.getAdminApps(userId);
    if(adminAppResult.needAdminAppRange()) {
      List<String> adminChargeApps = adminAppResult.getAppIds();
      // Keeps only apps in the admin's range.
      appSet = appSet.stream().filter(adminChargeApps::contains).collect(Collectors.toSet());
    }
    if(CollectionUtils.isEmpty(appSet)){
      return new ArrayList<>(1);
    }

    StringBuffer paramsStr = new StringBuffer();
    SqlParameter[] params = new SqlParameter[appSet.size()];
    int i = 0;
    for (String app : appSet) {
      if(i > 0){
        paramsStr.append(',');
      }
      paramsStr.append('?');
      params[i] = new SqlParameter(":FAPPID", java.sql.Types.VARCHAR, app);
      ++i;
    }

    Map<String, String> cloudBlackListMap = RunModeServiceHelper.getCloudBlacklist();
    Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
    // The disabled-cloud set is always cached, even when empty.
    getPageCache().put(CACHE_DISABLE_CLOUD, SerializationUtils.toJsonString(disabledCloudIds));

    String localeId = RequestContext.get().getLang().name();

    String cloudSql = "select c.fid, cl.fname " + " from t_meta_bizcloud c " + " inner join t_meta_bizcloud_l cl"
        + " on c.fid = cl.fid" + " and cl.FLOCALEID = '" + localeId + "' " + " where c.fvisible = '1' "
        + " and exists ( " + " select 1 from t_meta_bizapp a " + " where a.fbizcloudid = c.fid " + " and a.FDEPLOYSTATUS = "
        + "'2' " + "and a.fvisible = '1' " + " AND a.fid in(" + paramsStr + ") " + ") ";

    List<Map<String, String>> bizCloudList = DB.query(DBRoute.meta, cloudSql, params, new ResultSetHandler<List<Map<String, String>>>() {
      @Override
      public List<Map<String, String>> handle(ResultSet rs) throws SQLException {
        List<Map<String, String>> result = new ArrayList<>(16);
        while (rs.next()) {
          Map<String, String> bizCloudMap = new HashMap<>();
          bizCloudMap.put(PROP_ID, rs.getString(1));
          bizCloudMap.put("name", rs.getString(2));
          // Blacklisted and disabled clouds are dropped row by row after the query.
          if(!cloudBlackListMap.containsKey(rs.getString(1)) && !disabledCloudIds.contains(rs.getString(1))){
            result.add(bizCloudMap);
          }
        }
        return result;
      }
    });

    return bizCloudList;
  }

  @Override
  public void treeNodeClick(TreeNodeEvent tne) {
    // Cloud, app and root clicks only adjust button states; an entity click loads the entity, or
    // asks first when there are unsaved edits.
    String nodeId = getNodeId(tne);
    if (StringUtils.isEmpty(nodeId)) {
      return;
    }
    boolean isCloud = isCloudTreeNode(nodeId);
    boolean isApp = isAppTreeNode(nodeId);
    // 设置保存按钮是否可用
    if (isCloud || isApp || ROOT_ID.equals(nodeId)) {
      // 云、应用或根节点时禁用编辑控件
      getView().setEnable(Boolean.FALSE, BUTTON_SAVE, BUTTON_DELETE, MAIN_AUTO_ASSIGN, MAIN_CONTROL_VIEW,
          MAIN_DEFAULT_STRATEGE, PLUGIN, BUTTON_DATA_CHECK,BUTTON_DATA_REPAIR,BUTTON_UPGRADE);
      getView().setVisible(false, BUTTON_REL_RESTORE);
    } else {
      getView().setEnable(Boolean.TRUE, BUTTON_SAVE, BUTTON_DELETE, MAIN_AUTO_ASSIGN, MAIN_CONTROL_VIEW,
              MAIN_DEFAULT_STRATEGE, PLUGIN, BUTTON_DATA_CHECK,BUTTON_DATA_REPAIR,BUTTON_UPGRADE);
      // 控制视图被锁定时不可修改
      boolean isEnable = !this.isCtrlViewLock(nodeId);
      getView().setEnable(Boolean.valueOf(isEnable),MAIN_CONTROL_VIEW);
    }

    if (isCloud || isApp || ROOT_ID.equals(nodeId)) {
      return;
    }

    // With pending edits, the switch is deferred to confirmCallBack, which saves on Yes and then
    // loads this node.
    boolean isChanged = isModify();
    if (isChanged) {
      showConfirmForm(nodeId,ResManager.loadKDString("存在未保存的基础数据管控策略，是否保存？",
          "BDCtrlStrategeFormPlugin_4", SYSTEM_TYPE));
    } else {
      // 启用锁控
      if(checkLockField(nodeId)) {
        return;
      }
      this.switchBaseDataById(nodeId);
      this.setCtrlStrategy(nodeId);
      setModifyfalse();
    }
  }

  /**
   * Returns true, which stops the switch, only when no default-strategy record exists for the
   * node. Otherwise it requests the modify mutex on that record, stores the outcome in
   * isMutexLocked, enables or disables the editing areas and the field-rule link to match, and
   * returns false.
   */
  private boolean checkLockField(String nodeId) {
    StringBuilder errMsg = new StringBuilder();
    DynamicObject[] defctrlstrtgy = BusinessDataServiceHelper.load(ENTITY_BDDEFCTRLSTRTGY,
        PROP_ID,new QFilter[] {new QFilter(BASEDATAID, "=", nodeId)});
    if (defctrlstrtgy == null || defctrlstrtgy.length == 0)
      return true;
    isMutexLocked = MutexHelper.require(getView(), ENTITY_BDDEFCTRLSTRTGY,
        defctrlstrtgy[0].getPkValue(), "modify", errMsg);
    // 没有锁住，设置界面不可用
    if (!isMutexLocked) {
      getView().showTipNotification(errMsg.toString());
      // 只有锁住，才可以编辑界面
      getView().setEnable(Boolean.FALSE, "advconap", "advconap1", BUTTON_ADDNEW, BUTTON_SAVE,
          BUTTON_DELETE, "fieldsetpanelap", BUTTON_DATA_CHECK,BUTTON_DATA_REPAIR,BUTTON_UPGRADE);
      EntryGrid entry = this.getView().getControl(MAIN_LIST);
      entry.setColumnProperty(GRID_FIELD_RULE, "ln", false);
    } else {
      getView().setEnable(Boolean.TRUE, "advconap", "advconap1", BUTTON_ADDNEW, BUTTON_SAVE,
              BUTTON_DELETE, "fieldsetpanelap", BUTTON_DATA_CHECK,BUTTON_DATA_REPAIR,BUTTON_UPGRADE);
      EntryGrid entry = this.getView().getControl(MAIN_LIST);
      entry.setColumnProperty(GRID_FIELD_RULE, "ln", true);
    }

    return false;
  }

  /**
   * 设置控制策略下拉选项：树形基础资料只在默认策略为自由分配时保留该选项
   *
   * @param nodeId 基础资料标识
   */
  private void setCtrlStrategy(String nodeId) {
    // Reads the runtime metadata of the node's entity and finds the combo field keyed
    // ctrlstrategy. It rebuilds both the default-strategy combo and the grid strategy combo from
    // that field's items, and does nothing when the field is missing. It also resets
    // isIntiNodeData so that later auto-assign edits prompt again.
    this.getPageCache().put("isIntiNodeData", Boolean.FALSE.toString());
    // 设置基础数据的控制策略属性内容
    MetadataReader reader = new MetadataReader();
    String formId = reader.loadIdByNumber(nodeId, MetaCategory.Form);
    EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Entity);

    List<EntityItem<?>> items = entityMetadata.getItems();

    ComboField comboField = null;
    boolean isTreeBaseData = BaseDataCommonService.isTreeType(nodeId);
    for (EntityItem item : items) {
      if ("ctrlstrategy".equals(item.getKey()) && item instanceof ComboField) {
        comboField = (ComboField) item;
        comboField.getItems();
      }
    }
    if (null != comboField) {

      ComboEdit defaultstratege = getControl(MAIN_DEFAULT_STRATEGE);
      ComboEdit controlstratege = getControl(GRID_CONTROL_STRATEGE);

      kd.bos.form.field.ComboItem comboItem = new kd.bos.form.field.ComboItem();

      List<kd.bos.form.field.ComboItem> comboItems = new ArrayList<>(comboField.getItems().size());
      List<kd.bos.form.field.ComboItem> defaultComboItems = new ArrayList<>(comboField.getItems().size());

      for (kd.bos.metadata.entity.commonfield.ComboItem item : comboField.getItems()) {
        LocaleString localeString = item.getCaption();
        String imageKey = item.getImageKey();
        String value = item.getValue();
        if (isTreeBaseData) {
            // Example: a tree entity whose default is "5" and whose items are 1, 2 and 5 keeps 1
            // and 5, or only 5 when isGalaxyUltimate() is true. Item 2 appears only when the
            // default is already "2".
            Object defaultstrategy = defaultstratege.getModel().getValue(MAIN_DEFAULT_STRATEGE);
            if ("2".equals(value)) {
                if ("2".equals(defaultstrategy)) {
                    boolean itemVisible = item.isItemVisible();
                    comboItem = new kd.bos.form.field.ComboItem(imageKey, localeString, value, itemVisible);
                    comboItems.add(comboItem);
                    defaultComboItems.add(comboItem);
                }
                continue;
            }
        }
        // 旗舰版环境下不提供选项1和6
        if(OrgUnitServiceHelper.isGalaxyUltimate() && ("1".equals(value) || "6".equals(value))) continue;
        boolean itemVisible = item.isItemVisible();
        comboItem = new kd.bos.form.field.ComboItem(imageKey, localeString, value, itemVisible);
        comboItems.add(comboItem);
        defaultComboItems.add(comboItem);
      }

      defaultstratege.setComboItems(defaultComboItems);
      controlstratege.setComboItems(comboItems);

    }
  }

  /**
   * Clears both org caches, then loads the entity's default-strategy record. With exactly one
   * record, it fills the header, keeps the old view and strategy for the save log, sets the button
   * states and reloads the grid. Otherwise it looks the entity up in the design table and shows it
   * with an empty view, strategy and grid, using the design's app id as the app.
   */
  private void switchBaseDataById(String nodeId) {

    // 提前清空所有的组织相关变量
    deleteAllCacheORG();
    deleteAllLodedCacheORG();
    QFilter[] filters = new QFilter[] {new QFilter(BASEDATAID, "=", nodeId)};
    String selectFields =
        "basedataid,appsystem,datatype,defaultctrlstrategy,ctrlview,plugin,autoassign,enablesolidify,solidifystatus,solidifyobj,upgradestatus,masteridfieldname,masteridpropname,issyncdata";
    DynamicObjectCollection col =
        QueryServiceHelper.query(ENTITY_BDDEFCTRLSTRTGY, selectFields, filters);
    if (col != null && col.size() == 1) {
      DynamicObject dObject = col.get(0);
      // Makes the auto-assign write below skip its confirm in propertyChanged.
      this.getPageCache().put("isIntiNodeData", Boolean.TRUE.toString());
      getModel().setValue(MAIN_BASE_DATA, dObject.get(BASEDATAID));
      getModel().setValue(MAIN_APP, dObject.get(MAIN_APP));
      getModel().setValue(MAIN_TYPE, dObject.get(DATATYPE));
      // "flag" is set before the view is written so that loading an entity never triggers the
      // view-change confirm.
      getPageCache().put("flag", "flag");
      getModel().setValue(MAIN_CONTROL_VIEW, dObject.get(CTRLVIEW));
      getPageCache().put(OLDVIEW, dObject.get(CTRLVIEW).toString());
      getModel().setValue(MAIN_DEFAULT_STRATEGE, dObject.get(DEFAULTCTRLSTRATEGY));
      getPageCache().put(MAIN_DEFAULT_STRATEGE, dObject.get(DEFAULTCTRLSTRATEGY).toString());
      getModel().setValue(MAIN_UPGRADE_STATUS, dObject.get(UPGRADE_STATUS));
      getModel().setValue(PLUGIN, dObject.get(PLUGIN));
      getModel().setValue("masteridfieldname", dObject.get("masteridfieldname"));
      getModel().setValue("masteridpropname", dObject.get("masteridpropname"));
      getModel().setValue(SYNC_DATA, dObject.get(SYNC_DATA));
      getModel().setValue(MAIN_AUTO_ASSIGN, dObject.get(MAIN_AUTO_ASSIGN));
      // Check, repair and upgrade are enabled only for entities whose upgrade status is not "2"
      // and only while the mutex is held.
      boolean isNewModel = "2".equals(dObject.get(UPGRADE_STATUS));
      if (!isNewModel && isMutexLocked) {
        this.getView().setEnable(Boolean.TRUE, BUTTON_DATA_CHECK,BUTTON_DATA_REPAIR,BUTTON_UPGRADE);
      } else {
        this.getView().setEnable(Boolean.FALSE, BUTTON_DATA_CHECK,BUTTON_DATA_REPAIR,BUTTON_UPGRADE);
      }
      // 控制关联位图还原按钮是否可见
      boolean enableSolidify = dObject.getBoolean("enablesolidify");
      boolean solidifyStatus = dObject.getBoolean("solidifystatus");
      boolean isAdmin = PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()));
      // The restore button shows only when the status is "2", solidify is enabled but not yet
      // done, and the user is an administrator.
      getView().setVisible(isNewModel && enableSolidify && !solidifyStatus && isAdmin, BUTTON_REL_RESTORE);
      getView().setVisible(isAdmin,MAIN_AUTO_ASSIGN);

      CommonObject baseviewObject = getBaseDateViewID(nodeId);
      // The grid is cleared before switchBaseDataById_1 adds rows, which also removes the cached
      // rule texts of the previous rows.
      cleanAllEntry();
      if (baseviewObject != null) {
        switchBaseDataById_1(nodeId, baseviewObject);
      }
    } else {
      CommonObject commonObject = getBaseDataById(nodeId);
      if (commonObject != null) {
        getModel().setValue(MAIN_BASE_DATA, commonObject.getId());
        getModel().setValue(MAIN_APP, commonObject.getName());
        // 增加标记，防止控制视图为空，出现选择确认的对话框
        getPageCache().put("flag", "flag");
        getModel().setValue(MAIN_CONTROL_VIEW, null);
        getModel().setValue(MAIN_TYPE, "");
        getModel().setValue(MAIN_DEFAULT_STRATEGE, "");
        cleanAllEntry();
      }

    }

  }

  /**
   * Builds grid rows directly in the entry collection from the stored strategies, holding org id,
   * strategy value and entry id, and loads all orgs from cache in one call. It then refreshes the
   * grid and records each org in both caches. addCacheORG may set the modified flag here, and
   * callers reset it with setModifyfalse afterwards.
   */
  private void switchBaseDataById_1(String nodeId, CommonObject baseviewObject) {
    boolean isTreeBaseData = BaseDataCommonService.isTreeType(nodeId);
    // 判断基础资料对应的实体，对应的控制策略配置是否存在
    String selectProperties = "id";
    QFilter[] filters = new QFilter[] {new QFilter("basedata", "=", nodeId)};
    DynamicObject[] dots = BusinessDataServiceHelper.load(ENTITY_CTRLSTGYFIELDCFG, selectProperties, filters);
    // 配置中不存在,设置字段控制策略字段为只读
    if (null == dots || dots.length == 0) {
      EntryGrid entry = this.getView().getControl(MAIN_LIST);
      entry.setColumnProperty(GRID_FIELD_RULE, "ln", false);
    }
    List<CommonObject> strateList = getControlStrategeByViewId(baseviewObject.getId());
    if (strateList != null && strateList.size() > 0) {
      List<String> orgIdsToCache = new ArrayList<>(strateList.size());
      List<Long> orgIds = new ArrayList<>(strateList.size());
      strateList.forEach(e -> orgIds.add(Long.valueOf(e.getId())));
      Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper
          .loadFromCache(orgIds.toArray(), ENTITY_ORG);
      DynamicObjectCollection rows = getModel().getEntryEntity(ENTITY_DETAIL);
      EntryProp entryProp = (EntryProp) getModel().getDataEntityType().getProperties().get(ENTITY_DETAIL);
      EntryType entryType = (EntryType) entryProp.getItemType();

      for (CommonObject strategeObject : strateList) {
        DynamicObject row = new DynamicObject(entryType);
        row.set(GRID_FIELD_RULE, OPERATION_NAME);
        row.set(GRID_ENTRYID, strategeObject.getObject(FENTRY_ID));
        // For tree entities a stored "2" is shown as the localized 自由分配 text, and saveAllData maps
        // that text back to "2".
        if (isTreeBaseData && "2".equals(strategeObject.getName())) {
          row.set(GRID_CONTROL_STRATEGE, ResManager.loadKDString("自由分配", "BDCtrlStrategeFormPlugin_59", SYSTEM_TYPE));
        } else {
          row.set(GRID_CONTROL_STRATEGE, strategeObject.getName());
        }
        Long orgId = Long.valueOf(strategeObject.getId());
        row.set("manageorg_id", orgId);
        row.set(GRID_MANAGE_ORG, orgMap.get(orgId));
        rows.add(row);
        orgIdsToCache.add(strategeObject.getId());
      }
      // Rows were added to the collection without going through the model, so the entry cache and
      // the grid view are refreshed explicitly.
      getModel().updateEntryCache(rows);
      this.getView().updateView(MAIN_LIST);
      addCacheORG(orgIdsToCache);
      addLoadedOrg(orgIdsToCache);
    }
  }

  /**
   * 清除缓存中记录的组织ID，清除分录等。
   */
  private void cleanAllEntry() {
    // Removes the page-cache rule texts keyed by each row's org number, then deletes all entry
    // rows, so unsaved field rules of those orgs are lost.
    DynamicObjectCollection doc = getModel().getEntryEntity(ENTITY_DETAIL);
    List<String> ruleList = new ArrayList<>(doc.size());
    for (DynamicObject entryEntity : doc) {
      Object org = entryEntity.get(GRID_MANAGE_ORG);
      if (null != org) {
        ruleList.add(((DynamicObject) org).getString("number"));
      }
    }
    if (ruleList.size() > 0) {
      getPageCache().batchRemove(ruleList);
    }
    // 清空管控策略分录
    getModel().deleteEntryData(ENTITY_DETAIL);
  }

  /**
   * 实现通过组织视图，点击云，显示下属的应用清单
   */
  @Override
  public void queryTreeNodeChildren(TreeNodeEvent tne) {
    // Loads a cloud's children on expand: its apps, plus the entities whose default-strategy app
    // is among them, grouped under their original app via extAppRel. An app node is added only
    // when it has entities and extAppRel maps it to itself. Loaded app ids are appended to
    // DATA_APP for isAppTreeNode, and non-cloud nodes are ignored.
    String nodeId = getNodeId(tne);
    if (StringUtils.isEmpty(nodeId)) {
      return;
    }
    boolean isCloud = isCloudTreeNode(nodeId);
    TreeView tv = this.getControl(CTRL_TREEVIEW_CTRLVIEW);
    if (isCloud) {

      String extAppRelCache = this.getPageCache().getBigObject(CACHE_EXT_APP_REL);
      Map<String, String> extAppRel;
      if(StringUtils.isNotEmpty(extAppRelCache)) {
        extAppRel = SerializationUtils.fromJsonString(extAppRelCache, Map.class);
      } else {
        extAppRel = AppHelper.getExtAppAndOrgnlAppRel();
      }

      Map<String, String> appMap = getAppByCloudId(nodeId, extAppRel);
      if (CollectionUtils.isEmpty(appMap)) {
        return;
      }

      List<CommonObject> bdList = getBaseDataByApps(appMap.keySet());
      if (CollectionUtils.isEmpty(bdList)) {
        return;
      }
      Map<String, List<TreeNode>> appBdMap = new HashMap<>();
      for (CommonObject basedata : bdList) {
        TreeNode treeNode = new TreeNode();
        String appId = (String) basedata.getObject("appId");
        // Example: an entity under extension app X, with extAppRel mapping X to A, gets parent A
        // and joins A's list; an app missing from extAppRel keeps its own id.
        appId = extAppRel.getOrDefault(appId, appId);
        treeNode.setParentid(appId);
        treeNode.setText(basedata.getName());
        treeNode.setId(basedata.getId());
        appBdMap.computeIfAbsent(appId, k -> new ArrayList<>()).add(treeNode);
      }
      for (Map.Entry<String, String> appEntry : appMap.entrySet()) {
        String appId = appEntry.getKey();
        if (!appBdMap.containsKey(appId) ||
                !appId.equals(extAppRel.get(appId))) {
          continue;
        }
        TreeNode treeNode = new TreeNode(nodeId, appId, appEntry.getValue());
        treeNode.addChildren(appBdMap.get(appId));
        tv.addNode(treeNode);
      }
      tv.expand(nodeId);
      if(CollectionUtils.isEmpty(appMap)){
        return;
      }
      // The ids are appended to the stored list, and isAppTreeNode only tests membership.
      Set<String> loadAppIds = appMap.keySet();
      String appStr = getPageCache().get(DATA_APP);
      if (StringUtils.isEmpty(appStr)) {
        getPageCache().put(DATA_APP, SerializationUtils.toJsonString(loadAppIds));
      } else {
        List<String> appIds = SerializationUtils.fromJsonStringToList(appStr, String.class);
        appIds.addAll(loadAppIds);
        getPageCache().put(DATA_APP, SerializationUtils.toJsonString(appIds));
      }
    }
  }

  /**
   * 实现通过云ID，获取：应用数据
   *
   * @return 应用id与应用名称的映射
   */
  private Map<String, String> getAppByCloudId(String cloudId, Map<String, String> extAppRel) {
    // Loads the cloud's apps with deploy status '2', excluding disabled apps, and names each one
    // from the runtime name table, falling back to its own localized name. Apps with an empty id
    // or name are dropped. For range-limited admins it keeps only apps whose extAppRel value is in
    // the range, so apps missing from extAppRel are dropped too.
    String appSelectFields = "id,number,name";
    QFilter appFilter = new QFilter("deploystatus", "=", "2");
    appFilter.and("bizcloud.id", "=", cloudId);
    String disableAppStr = (String) getPageCache().get(CACHE_DISABLE_APP);
    Set<String> disableApps;
    if(StringUtils.isNotEmpty(disableAppStr)){
      disableApps = SerializationUtils.fromJsonString(disableAppStr, Set.class);
    }else{
      disableApps = ManageServiceHelper.getDisabledAppIds();
    }
    if(!CollectionUtils.isEmpty(disableApps)) {
      appFilter.and("id", "not in", disableApps);
    }
    DynamicObject[] bizApps = BusinessDataServiceHelper.load(ENTITY_BIZAPP, appSelectFields,
            new QFilter[]{appFilter});
    Map<String, String> appNameMap = new HashMap<>(bizApps.length);
    List<String> bizAppIds = Arrays.stream(bizApps).map(bizApp -> bizApp.getString(PROP_ID))
            .collect(Collectors.toList());
    Map<String, String> bizId2NameMap = getBizAppNameMap(bizAppIds);
    for (DynamicObject bizApp : bizApps) {
      String bizAppId = bizApp.getString(PROP_ID);
      String name = bizId2NameMap.get(bizAppId);
      String bizAppName = null == name ? bizApp.getLocaleString("name").getLocaleValue() : name;
      if (StringUtils.isNotEmpty(bizAppId) && StringUtils.isNotEmpty(bizAppName)) {
        appNameMap.put(bizAppId, bizAppName);
      }
    }

//  若当前用户有授权管理员要根据授权范围过滤
    long userId = RequestContext.get().getCurrUserId();
    AdminAppResult adminAppResult = PermissionServiceHelper.getAdminApps(userId);
    if(adminAppResult.needAdminAppRange()) {
      List<String> adminChargeApps = adminAppResult.getAppIds();
      List<String> adminChargeExtApps = extAppRel.entrySet().stream()
              .filter(rel -> adminChargeApps.contains(rel.getValue()))
              .map(Map.Entry::getKey)
              .collect(Collectors.toList());
      appNameMap = appNameMap.entrySet().stream()
              .filter(entry -> adminChargeExtApps.contains(entry.getKey()))
              .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    return appNameMap;

  }

  /**
   * Returns an immutable empty map for empty input; otherwise one query with an IN list of the
   * ids, filtered by the request's locale string.
   */
  private Map<String, String> getBizAppNameMap(List<String> bizAppIds) {
    if (CollectionUtils.isEmpty(bizAppIds)) {
      return Collections.emptyMap();
    }
    SqlBuilder sbd = new SqlBuilder();
    sbd.append("select t.fid id,l.fname name from t_meta_appruntime t")
            .append(" inner join t_meta_appruntime_l l on t.fappid = l.fappid where ");
    sbd.appendIn("t.fid", bizAppIds.toArray());
    String lang = String.format("'%s'", RequestContext.get().getLang().getLocale().toString());
    sbd.append(" and l.flocaleid = ")
            .append(lang).append(";");
    return DB.query(DBRoute.meta, sbd, rs -> {
      Map<String, String> idNameMap = new HashMap<>(bizAppIds.size());
      while (rs.next()) {
        idNameMap.put(rs.getString("id"), rs.getString("name"));
      }
      return idNameMap;
    });
  }

  /**
   * 实现通过应用ID，获取：基础数据
   *
   * @return 基础数据清单
   */
  private List<CommonObject> getBaseDataByApps(Set<String> appIds) {
    // The entity number becomes the node id and its localized name the text; records lacking an
    // entity or an app id are skipped.
    List<CommonObject> result = new ArrayList<>();
    String entitySelectFields = "basedataid,appsystem.id";
    QFilter entityFilter = new QFilter("appsystem.id", "in", appIds);
    DynamicObject[] bdCtrlStrtgys = BusinessDataServiceHelper.load(BD_BDDEFCTRLSTRTGY, entitySelectFields,
            new QFilter[]{entityFilter});

    for (DynamicObject bdCtrlStrtgy : bdCtrlStrtgys) {
      DynamicObject entity = bdCtrlStrtgy.getDynamicObject(BASEDATAID);
      String appId = bdCtrlStrtgy.getString("appsystem.id");
      if (Objects.isNull(entity) || StringUtils.isEmpty(appId)) {
        continue;
      }
      CommonObject obj = new CommonObject();
      obj.setId(entity.getString(NUMBER));
      obj.setName(entity.getLocaleString("name").getLocaleValue());
      obj.putObject("appId", appId);
      result.add(obj);
    }
    return result;
  }


  /**
   * 获取点击的树节点ID
   *
   */
  private String getNodeId(TreeNodeEvent tne) {
    // Returns null when the event has no node id; callers treat null and "" alike.
    String nodeId = null;
    if (tne.getNodeId() != null) {
      nodeId = (String) tne.getNodeId();
    }
    return nodeId;

  }

  /**
   * 通过基础资料id获取数据
   *
   * @param nodeId
   * @return CommonObject
   */
  private CommonObject getBaseDataById(String nodeId) {
    // Returns the first design row with that number, putting the design's app id in the name slot,
    // or null when none exists.
    String sql = "select a.fnumber, a.fbizappid from t_meta_entitydesign a where a.fnumber=? ";
    String[] filters = new String[] {nodeId};
    CommonObject commonObject = DB.query(DBRoute.meta, sql, filters, new ResultSetHandler<CommonObject>() {

      @Override
      public CommonObject handle(ResultSet rs) throws SQLException {
        CommonObject cObject = null;
        if (rs.next()) {
          cObject = new CommonObject();
          cObject.setId(rs.getString("fnumber"));
          cObject.setName(rs.getString("fbizappid"));
        }
        return cObject;
      }
    });
    return commonObject;
  }

  /**
   * First view row of the entity: the view record id goes in the id slot and the control view id
   * in the name slot; returns null when none exists.
   */
  private CommonObject getBaseDateViewID(String dataNumber) {
    String sql = "select a.fid,a.FCTRLVIEW from t_bd_basedataview a  where a.FBASEDATAID=? ";
    String[] filters = new String[] {dataNumber};
    CommonObject commonObject = DB.query(DBRoute.basedata, sql, filters, new ResultSetHandler<CommonObject>() {

      @Override
      public CommonObject handle(ResultSet rs) throws SQLException {
        CommonObject cObject = null;
        if (rs.next()) {
          cObject = new CommonObject();
          cObject.setId(rs.getString("fid"));
          cObject.setName(rs.getString("FCTRLVIEW"));
        }
        return cObject;
      }
    });
    return commonObject;
  }

  /**
   * 根据基础数据视图id，查询各管控单元对应的基础数据管控策略
   *
   * @param bdbaseviewId
   * @return 管控策略清单
   */
  private List<CommonObject> getControlStrategeByViewId(String bdbaseviewId) {
    // Joins strategy headers to their detail rows whose create org equals the header's unit,
    // giving id = unit id, name = strategy value and FENTRY_ID = detail entry id, ordered by
    // header id.
    String sql =
        "select  a.fcuid ,l.FCtrlStrategy ,l.FENTRYID from  T_BD_CtrlStrategyDetail"
            + " l ,t_bd_ctrlstrategy a where a.fid=l.fid and a.fcuid=l.FCREATEORGID and "
            + " a.FBASEDATAVIEWID=? order by a.fid";
    String[] filters = new String[] {bdbaseviewId};
    List<CommonObject> returnList = DB.query(DBRoute.basedata, sql, filters, new ResultSetHandler<List<CommonObject>>() {

      @Override
      public List<CommonObject> handle(ResultSet rs) throws SQLException {
        List<CommonObject> strategeList = new ArrayList<>(16);
        while (rs.next()) {
          CommonObject cObject = new CommonObject();
          cObject.setId(rs.getString("fcuid"));
          cObject.setName(rs.getString("FCtrlStrategy"));
          cObject.putObject(FENTRY_ID, rs.getString("FENTRYID"));
          strategeList.add(cObject);
        }
        return strategeList;
      }
    });
    return returnList;
  }

  @SuppressWarnings("rawtypes")
  private boolean isCloudTreeNode(String nodeId) {
    boolean isCloud = false;
    List cloudList = null;
    if (getPageCache().get(DATA_CLOUD) != null) {
      cloudList = SerializationUtils.fromJsonStringToList(getPageCache().get(DATA_CLOUD), String.class);
    }

    if (cloudList != null) {
      List<String> idList = cloudList;
      for (String cloudId : idList) {
        if (cloudId.equals(nodeId)) {
          isCloud = true;
          break;
        }
      }
    }
    return isCloud;
  }

  /**
   * Returns false until some cloud has been expanded, because DATA_APP is filled only by
   * queryTreeNodeChildren.
   */
  private boolean isAppTreeNode(String nodeId) {
    String appStr = getPageCache().get(DATA_APP);
    if (StringUtils.isEmpty(appStr)) {
      return false;
    }
    List<String> appList = SerializationUtils.fromJsonStringToList(appStr, String.class);
    if (CollectionUtils.isEmpty(appList)) {
      return false;
    }
    return appList.contains(nodeId);
  }

  /**
   * 记录已加载的组织，保存时据此找出被删除的组织
   *
   */
  private void addLoadedOrg(List<String> orgIds) {
    // Merges the ids into a set, so duplicates collapse, and stores them with a leading comma,
    // e.g. ",101,102"; readers skip the empty pieces. The order is not kept.
    if (CollectionUtils.isEmpty(orgIds)) {
      return;
    }
    String allOrg = getPageCache().get(CACHE_ALL_LODED_ORG);
    Set<String> orgSet = new HashSet<>(orgIds.size());
    // 合并缓存中已有的组织
    if (StringUtils.isNotEmpty(allOrg)) {
      String[] orgArray = allOrg.split(",");
      for (String orgId : orgArray) {
        if (StringUtils.isNotEmpty(orgId)) {
          orgSet.add(orgId);
        }
      }
    }
    orgSet.addAll(orgIds);
    StringBuilder sb = new StringBuilder();
    orgSet.forEach(orgId -> sb.append(',').append(orgId));
    getPageCache().put(CACHE_ALL_LODED_ORG, sb.toString());
  }

  /**
   * Called on every entity switch and after deletions in saveAllData, before the loaded set is
   * rebuilt.
   */
  private void deleteAllLodedCacheORG() {
    getPageCache().remove(CACHE_ALL_LODED_ORG);
  }

  /**
   * 获取缓存中已加载的组织
   *
   */
  private List<String> getAllLodedCacheOrg() {
    // Returns null rather than an empty list when nothing is cached; saveAllData checks for that.
    List<String> returnList = null;
    String allOrg = getPageCache().get(CACHE_ALL_LODED_ORG);
    if (StringUtils.isNotEmpty(allOrg)) {
      returnList = new ArrayList<>(32);
      String[] orgArray = allOrg.split(",");
      for (int i = 0; i < orgArray.length; i++) {
        if (StringUtils.isNotEmpty(orgArray[i])) {
          returnList.add(orgArray[i]);
        }
      }
    }
    return returnList;
  }

  /**
   * 缓存组织，有新增组织时标记为已修改
   *
   */
  private void addCacheORG(List<String> orgIds) {
    // Stores the ids with trailing commas and marks the page modified only when the set grew.
    // Example: cache "101,102," plus [102, 103] goes from 2 to 3 ids and sets the flag; plus [101]
    // leaves it unchanged.
    if (CollectionUtils.isEmpty(orgIds)) {
      return;
    }
    String allOrg = getPageCache().get(CACHE_ALL_ORG);
    Set<String> orgSet = new HashSet<>(orgIds.size());
    // 合并缓存中已有的组织
    if (StringUtils.isNotEmpty(allOrg)) {
      String[] orgArray = allOrg.split(",");
      for (String orgId : orgArray) {
        if (StringUtils.isNotEmpty(orgId)) {
          orgSet.add(orgId);
        }
      }
    }
    int sizeBefore = orgSet.size();
    orgSet.addAll(orgIds);
    StringBuilder sb = new StringBuilder();
    orgSet.forEach(orgId -> sb.append(orgId).append(','));
    int sizeAfter = orgSet.size();
    if (sizeBefore != sizeAfter) {
      setModifyTrue();
    }
    getPageCache().put(CACHE_ALL_ORG, sb.toString());
  }

  /**
   * Removes the page-cache entries keyed by each cached org id, then the set itself.
   */
  private void deleteAllCacheORG() {
    String allOrg = getPageCache().get(CACHE_ALL_ORG);
    if (StringUtils.isNotEmpty(allOrg)) {
      String[] orgArray = allOrg.split(",");
      // 缓存中的组织
      List<String> orgList = new ArrayList<>(orgArray.length);
      for (int i = 0; i < orgArray.length; i++) {
        if (StringUtils.isNotEmpty(orgArray[i])) {
          orgList.add(orgArray[i]);
        }
      }
      if (orgList.size() > 0) {
        getPageCache().batchRemove(orgList);
      }
    }
    getPageCache().remove(CACHE_ALL_ORG);
  }

  // 创建根节点
  public TreeNode createRootNode() {
    // Root node with an empty parent and id ROOT_ID; every cloud node uses ROOT_ID as its parent.
    return new TreeNode("", ROOT_ID, ROOT_NAME, true);
  }

  @Override
  public void beforeItemClick(BeforeItemClickEvent evt) {
    super.beforeItemClick(evt);
  }

  /**
   * Delete requires an administrator, a selected entity whose type has a table alias, and an empty
   * table; it then asks for confirmation, and confirmCallBack performs the deletion. New and save
   * require only an administrator.
   */
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    FormOperate operate = (FormOperate) args.getSource();
    switch (operate.getOperateKey()) {
      case OP_DELETE:
        // 判断用户是否是系统管理员
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
          this.getView().showTipNotification(
                  ResManager.loadKDString("管理员才可以删除管控策略配置。", "BDCtrlStrategeFormPlugin_57", SYSTEM_TYPE));
          args.setCancel(true);
          return;
        }
        Object baseId = getModel().getValue(MAIN_BASE_DATA);
        if (null == baseId) {
          args.setCancel(true);
          return;
        }
        DynamicObject baseData = (DynamicObject) baseId;
        String nodeId = baseData.getString("number");
        MainEntityType dt = EntityMetadataCache.getDataEntityType(nodeId);
        if (StringUtils.isBlank(dt.getAlias())) {
          args.setCancel(true);
          return;
        }
        SqlBuilder builder = new SqlBuilder();
        // "top 1" only tests existence; ResultSet::next returns true when the entity's table holds
        // any row.
        builder.append("select top 1 fid from").append(dt.getAlias());
        if (DB.query(DBRoute.of(dt.getDBRouteKey()), builder,ResultSet::next)) {
          this.getView().showTipNotification(
                  ResManager.loadKDString("存在明细的业务资料数据，不可以删除管控策略配置。",
                          "BDCtrlStrategeFormPlugin_58", SYSTEM_TYPE));
          args.setCancel(true);
          return;
        }
        showConfirmForm(CONFIRM_DELETE,
                ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？", "BDCtrlStrategeFormPlugin_9", SYSTEM_TYPE));
        break;
      case OP_NEW:
      case OP_SAVE:
        // 不是管理员不能设置
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
          this.getView().showTipNotification(
                  ResManager.loadKDString("管理员才可以设置管控策略。", "BDCtrlStrategeFormPlugin_17", SYSTEM_TYPE));
          args.setCancel(true);
          return;
        }
        break;
      default:
    }

  }

  /**
   * Save runs saveAllData once the operation has passed beforeDoOperation. New either asks to save
   * pending edits through CONFIRM_ADDNEW or opens the add form directly.
   */
  @Override
  public void afterDoOperation(AfterDoOperationEventArgs args) {
    super.afterDoOperation(args);
    String itemKey = args.getOperateKey();

    switch (itemKey) {
      case OP_SAVE:
        saveAllData();
        break;
      case OP_NEW:
        boolean isChanged = isModify();
        if (isChanged) {
          showConfirmForm(CONFIRM_ADDNEW,
                  ResManager.loadKDString("存在未保存的基础数据管控策略，是否保存？", "BDCtrlStrategeFormPlugin_4", SYSTEM_TYPE));
        } else {
          showAddBdViewForm();
        }
        break;
    }

  }

  /**
   * Returns false when there is no record or the flag is null; otherwise it returns the stored
   * boolean.
   */
  private boolean isCtrlViewLock(String basedataId) {
    QFilter filter = new QFilter("basedataid", "=" , basedataId);
    DynamicObject ctrlStrtgy = QueryServiceHelper.queryOne("bd_bddefctrlstrtgy", IS_LOCK_VIEW, new QFilter[]{filter});
    if (Objects.isNull(ctrlStrtgy)) {
      return false;
    }
    Object isLockView = ctrlStrtgy.get(IS_LOCK_VIEW);
    if (Objects.isNull(isLockView)) {
      return false;
    }
    return (Boolean)isLockView;

  }
}
