/*
 * Collects public string constants naming header fields, entry and sub-entry fields, entities,
 * controls, toolbars, page-cache slots, callback ids, save types and operation keys. It also
 * implements the row-click, tree-node click, tree-node query, confirm-callback and F7-select
 * listener interfaces. Every method has an empty body and none calls super. As a result, the
 * AbstractFormPlugin versions of the overridden hooks do not run, and no event reaches the model,
 * view or page cache through this class. Other classes read the keys through the class name, for
 * example BdCtrlStrtgyCardFormPlugin.PROP_NUMBER.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Suppresses warnings about unused members. Each constant is a static final String with a literal
 * value, which makes it a compile-time constant that Java copies into every class that references
 * it. Changing a value therefore takes effect in those classes only once they are compiled again.
 */
@SuppressWarnings("unused")
public class BdCtrlStrtgyCardFormPlugin extends AbstractFormPlugin implements RowClickEventListener, TreeNodeClickListener,
	                                                                        TreeNodeQueryListener, IConfirmCallBack, BeforeF7SelectListener
{
	//主表字段标识
	public static final String PROP_ID = "id";
	public static final String PROP_NUMBER = "number";
	public static final String PROP_NAME = "name";
	public static final String PROP_SEQ = "seq";
	public static final String PROP_BASEDATA= "basedata";
	/**
	 * Ends in a capital I, unlike PROP_BDVIEW_ID, PROP_ORGSTRTGY_ID and PROP_FIELDSTRTGY_ID. The
	 * text is matched exactly as written, so retyping it in lower case would give a different key.
	 */
	public static final String PROP_BASEDATA_ID= "basedata_Id";
	public static final String PROP_CTRLVIEW = "ctrlview";
	public static final String PROP_BDVIEW_ID = "bdview_id";
	public static final String PROP_CREATEORG = "createorg";
	public static final String PROP_CREATEORG_ID = "createorg_Id";
	public static final String PROP_CTRLSTRATEGY = "ctrlstrategy";
	public static final String PROP_MANAGESTRATEGY = "managestrategy";
	public static final String PROP_BASEDATAVIEW = "basedataview";
	public static final String PROP_CU = "cu";
	public static final String PROP_CREATOR = "creator";
	public static final String PROP_CREATETIME = "createtime";
	public static final String PROP_MODIFYTIME = "modifytime";
	public static final String PROP_MODIFIER = "modifier";
	//明细字段
	public static final String PROP_FIELDNUMBER = "fieldnumber";
	public static final String PROP_FIELDNAME = "fieldname";
	public static final String PROP_ISALLOWSHARE = "isallowshare";
	public static final String PROP_ISALLOWUPDATE = "isallowupdate";
	public static final String PROP_ORGSTRTGY_ID = "orgstrtgy_id";
	public static final String PROP_FIELDSTRTGY_ID = "fieldstrtgy_id";
	/**
	 * Holds the same "id" text as PROP_ID, so a lookup with either constant passes the identical
	 * property key.
	 */
	public static final String PROP_ENTRYID = "id";
	//其他
	public static final String PROP_DATATYPE = "datatype";
	
	public static final String PROP_SEL_BASEDATANAME = "sel_basedataname";
	public static final String PROP_SEL_CTRLVIEWID = "sel_ctrlviewid";
	public static final String PROP_SEL_TREENODE = "sel_treenodeid";
	public static final String PROP_SEL_PARENTTREENODE = "sel_treenode_parentid";
	
	//表单标识
	public static final String ENTITY_BASEDATAVIEW = "bd_basedataview";
	public static final String ENTITY_BDCTRLSTRTGY = "bd_bdctrlstrtgy";
	public static final String ENTITY_ORG_STRUCTURE = "bos_org_structure";
	/**
	 * Holds "bos_entitymeta". The constant of the same name in BdCtrlStrtgyDynmcFormPlugin holds
	 * "bos_entityform", so the declaring class a caller names decides which entity key is used.
	 */
	public static final String ENTITY_ENTITYFORM = "bos_entitymeta";
	
	//分录标识
	public static final String ENTRY_BASEDATA = "entry_basedata";
	public static final String ENTRY_ORGSTRTGY= "entryentity";
	public static final String SUBENTRY_FIELDSTRTGY = "subentry_fieldstrtgy";
	//控件标识
	public static final String CTRL_BAR_NEW = "bar_new";
	public static final String CTRL_BAR_DELETE = "bar_delete";
	public static final String CTRL_BAR_SAVE = "bar_save";
	public static final String CTRL_BAR_REFRESH = "bar_refresh";
	public static final String CTRL_BAR_CLOSE = "bar_close";
	public static final String CTRL_TREEVIEW_CTRLVIEW = "treeview_ctrlview";
	public static final String PANEL_BDCTRLSTRTGY = "splitpanelap3";
	public static final String TOOLBAR_MAIN = "tbmain";
	public static final String TOOLBAR_BDVIEW = "advcontoolbar_bdview";
	/**
	 * Holds "toolbar_orgstrtgy", while BdCtrlStrtgyDynmcFormPlugin.TOOLBAR_ORGSTRTGY holds
	 * "advcontoolbar_orgstrtgy". The two constants name different controls despite sharing a name.
	 */
	public static final String TOOLBAR_ORGSTRTGY = "toolbar_orgstrtgy";
	public static final String TOOLBAR_BASEDATA = "toolbar_basedata";
	public static final String BTN_ORGSTRTGY_NEWROW = "orgstrtgy_newrow";
	public static final String BTN_ORGSTRTGY_DELROW = "orgstrtgy_delrow";
	public static final String BTN_BASEDATA_NEWROW = "basedata_newrow";
	public static final String BTN_BASEDATA_DELROW = "basedata_delrow";
	//缓存标识
	public static final String PGCACHE_HAS_SHOW_BDCTRLSTRTGY = "hasShowBdCtrlStrtgy";
	public static final String PGCACHE_FOR_DEL_BDVIEW_ROWS = "forDelBdViewRows";
	public static final String PGCACHE_FOR_UPDATE_BDVIEW_ROWS = "forUpdateBdViewRows";
	public static final String PGCACHE_FOR_DEL_BDSTRTGY_ORGSTRTY_ROWS = "forDel_BdStrtgy_OrgStrtgy_Rows";
	public static final String PGCACHE_TEMP_SELBDNAME = "tempSelBdName";
	public static final String PGCACHE_TEMP_SELCTRLVIEWID = "tempSelCtrlViewId";
	
	public static final String PAGECACHE_BDPROPLIST = "baseDataPropListCache";
	//回调标识
	public static final String CALLBACKID_BEFORECLOSED = "beforeClosed";
	public static final String CALLBACKID_ISDOSAVE_ENTRY = "isSave_entry";
	public static final String CALLBACKID_ISDOSAVE_TREE = "isSave_tree";
	//保存类型标识
	public static final String SAVETYPE_BEFORE_ADD_BDVIEW = "SaveType_Before_Add_Bdview";
	public static final String SAVETYPE_BEFORE_CLOSE = "SaveType_Before_Close";
	public static final String SAVETYPE_BEFORE_TREENODECLICK = "SaveType_Before_TreeNodeClick";
	public static final String SAVETYPE_BEFORE_ENTRYROWCLICK = "SaveType_Before_EntryRowClick";
	public static final String SAVETYPE_SAVE = "SaveType_Save";
	//回调标识
	public static final String CLSCLBKID_DELORGSTRTGYENTRY = "closeCallBackId_delOrgStrtgyEntry";
	public static final String CLSCLBKID_ADDBDVIEW = "closeCallBackId_addBdView";
	//页面标识
	public static final String PAGEID_BDCTRLSTRTGY = "bdCtrlStrtgyPageId";
	//操作标识
	public static final String OP_NEW = "new";
	public static final String OP_SAVE = "save";
	public static final String OP_CLOSE = "close";
	public static final String OP_NEWENTRY_BDVIEW = "newentry_bdview";
	public static final String OP_ORGSTRTGY_DELENTRY = "deleteentry_orgstrtgy";
	public static final String OPTYPE_NEWENTRY = "newentry";
	
	//基础资料视图管理界面中加号表标识
	public static final String LABEL_ADD_BDVIEW = "label_add_bdview";
	public static final String LABEL_ADD_BDVIEW2 = "label_add_bdview2";
	public static final String FROM_NEWBDVIEW = "bd_bdctrlstrtgy_newbdview";
	public static final String BD_BDCTRLSTRTGY_CREATEORG_VIEW = "bd_bdctrlstrtgy_createorg";
	public static final String BD_BDCTRLSTRTGY_CREATEORG_VIEWCLOSE = "bd_bdctrlstrtgy_createorg_close";
	
	
	public static final String CUR_ENTRYROW_INDEX = "cur_entryRow_index";
	public static final String PGCACHE_AFTERSAVE ="after_save_cache";
	
	
	public static final String MASTERID = "masterid";				//	主数据Id
	public static final String STATUS = "status";					//	状态		 	
	public static final String DISABLER = "disabler";	
	public static final String DISABLEDATE = "disabledate";			//	禁用日期
	public static final String CREATEORGS = "createorgs";			//	创建组织
	public static final String BOS_FORM_BUSINESS = "bos-form-business";
	public static final String BDCTRLSTRTGYCARDFORMPLUGIN_6 = "BdCtrlStrtgyCardFormPlugin_6";
	public static final String DELETE_COMFIRM = "delete_comfirm";
	public static final String BOS_ORG = "bos_org";
	public static final String BDCTRLSTRTGYCARDFORMPLUGIN_9 = "BdCtrlStrtgyCardFormPlugin_9";
	public static final String ISMODIFY = "ismodify";
	public static final String BDCTRLSTRTGYCARDFORMPLUGIN_12 = "BdCtrlStrtgyCardFormPlugin_12";
	public static final String PARENT = "parent";
	public static final String ISFREEZE = "isfreeze";
	public static final String ISCTRLUNIT = "isctrlunit";
	/**
	 * A dotted key: the id under the org property. It is kept as one string and is not split by
	 * this class.
	 */
	public static final String ORGID = "org.id";
	public static final String PARENTID = "parentid";
	public static final String ISLEAF = "isleaf";

	/**
	 * Empty, so this class attaches none of its five listener interfaces to any control. The
	 * row-click, tree-node, confirm and F7 methods below run only if this instance is registered
	 * elsewhere.
	 */
	@Override
	public void initialize()
	{
	}

	public void beforeClick(ClickEvent evt)
	{
	}

	@Override
	public void click(EventObject evt)
	{
	}

	/**
	 * Does not compare e's action id with CLSCLBKID_ADDBDVIEW, CLSCLBKID_DELORGSTRTGYENTRY or
	 * BD_BDCTRLSTRTGY_CREATEORG_VIEWCLOSE, so any data carried by a closed view is not read here.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e)
	{
	}

	@Override
	public void itemClick(ItemClickEvent evt)
	{
	}

	public void beforeItemClick(ItemClickEvent evt)
	{
	}

	/**
	 * Does not match mbce's callback id against CALLBACKID_BEFORECLOSED, CALLBACKID_ISDOSAVE_ENTRY
	 * or CALLBACKID_ISDOSAVE_TREE, so no answer to a message box changes state in this class.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce)
	{
	}

	@Override
	public void afterCreateNewData(EventObject e)
	{
	}

	/**
	 * Ignores e, so a change to any field keyed above starts no follow-up update from this class.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e)
	{
	}

	/**
	 * Leaves args untouched, so this hook neither stops nor alters an operation such as OP_SAVE or
	 * OP_ORGSTRTGY_DELENTRY.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args)
	{

	}

	/**
	 * Does not read the operation key or result from adoe, so a finished OP_NEW, OP_SAVE or
	 * OP_CLOSE leads to no refresh here.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs adoe)
	{
	}

	public void entryRowClick(RowClickEvent rce)
	{
	}

	public void entryRowDoubleClick(RowClickEvent rce)
	{
	}

	public void treeNodeClick(TreeNodeEvent tne)
	{
	}

	public void treeNodeDoubleClick(TreeNodeEvent tne)
	{
	}

	/**
	 * Public and empty: any argument, null included, returns at once without being read.
	 */
	public void loadBdCtrlStrtgyData(DynamicObject entity)
	{

	}
	
	/**
	 * fid is never unboxed, so passing null raises no NullPointerException here.
	 */
	public void loadBdCtrlStrtgyDataTemp(Long fid)
	{

	}
	
	/**
	 * Adds no children, so a node expanded in CTRL_TREEVIEW_CTRLVIEW gets none from this listener.
	 */
	public void queryTreeNodeChildren(TreeNodeEvent e)
	{
	}

	/**
	 * Leaves evt unchanged, so this listener adds no condition to an F7 selection.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		
	}
};
