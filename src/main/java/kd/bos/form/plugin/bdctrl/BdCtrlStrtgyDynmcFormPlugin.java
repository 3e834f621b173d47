/*
 * Declares public string keys of the same kinds as BdCtrlStrtgyCardFormPlugin, plus ctrlview_Id,
 * ctrltype and "false". It also implements the row-click, tree-node click, tree-node query and
 * confirm-callback interfaces. Every method has an empty body and none calls super, so the
 * overridden AbstractFormPlugin hooks become no-ops and no event reaches the model or view through
 * this class. Most shared names carry the same text as in the card plugin, but ENTITY_ENTITYFORM
 * and TOOLBAR_ORGSTRTGY hold different values.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Unlike the card plugin, this class does not implement BeforeF7SelectListener. It also has no
 * beforeClick, beforeItemClick or beforeDoOperation override, so those hooks keep their
 * AbstractFormPlugin behaviour.
 */
@SuppressWarnings("unused")
public class BdCtrlStrtgyDynmcFormPlugin extends AbstractFormPlugin implements RowClickEventListener, TreeNodeClickListener, TreeNodeQueryListener, IConfirmCallBack
{
	public static final String BOS_FORM_BUSINESS="bos-form-business";
	//主表字段标识
	public static final String PROP_ID = "id";
	public static final String PROP_NUMBER = "number";
	public static final String PROP_NAME = "name";
	public static final String PROP_SEQ = "seq";
	public static final String PROP_BASEDATA= "basedata";
	public static final String PROP_BASEDATA_ID= "basedata_Id";
	public static final String PROP_CTRLVIEW = "ctrlview";
	/**
	 * Uses the capital-I suffix, as PROP_BASEDATA_ID and PROP_CREATEORG_ID do. The card plugin
	 * declares no constant with this name.
	 */
	public static final String PROP_CTRLVIEW_ID = "ctrlview_Id";
	public static final String PROP_BDVIEW_ID = "bdview_id";
	public static final String PROP_CREATEORG = "createorg";
	public static final String PROP_CREATEORG_ID = "createorg_Id";	
	/**
	 * Same text as CTRLTYPE in BdCtrlStrtgyCreateOrgEditPlugin, so both constants pass the
	 * identical key.
	 */
	public static final String PROP_CTRLTYPE = "ctrltype";
	public static final String PROP_CTRLSTRATEGY = "ctrlstrategy";
	public static final String PROP_MANAGESTRATEGY = "managestrategy";
	public static final String PROP_BASEDATAVIEW = "basedataview";
	public static final String PROP_CU = "cu";
	public static final String PROP_CREATOR = "creator";
	public static final String PROP_CREATETIME = "createtime";
	public static final String PROP_MODIFYTIME = "modifytime";
	public static final String PROP_MODIFIER = "modifier";
	
	public static final String PROP_FIELDNUMBER = "fieldnumber";
	public static final String PROP_FIELDNAME = "fieldname";
	public static final String PROP_ISALLOWSHARE = "isallowshare";
	public static final String PROP_ISALLOWUPDATE = "isallowupdate";
	public static final String PROP_ORGSTRTGY_ID = "orgstrtgy_id";
	public static final String PROP_FIELDSTRTGY_ID = "fieldstrtgy_id";
	/**
	 * Same "id" text as PROP_ID, so either constant yields the same key.
	 */
	public static final String PROP_ENTRYID = "id";
	
	public static final String PROP_SEL_BASEDATANAME = "sel_basedataname";
	public static final String PROP_SEL_CTRLVIEWID = "sel_ctrlviewid";
	public static final String PROP_SEL_TREENODE = "sel_treenodeid";
	public static final String PROP_SEL_PARENTTREENODE = "sel_treenode_parentid";
	
	
	//表单标识
	public static final String ENTITY_BASEDATAVIEW = "bd_basedataview";
	public static final String ENTITY_BDCTRLSTRTGY = "bd_bdctrlstrtgy";
	public static final String ENTITY_ORG_STRUCTURE = "bos_org_structure";
	/**
	 * Holds "bos_entityform", where the card plugin's ENTITY_ENTITYFORM holds "bos_entitymeta".
	 * Referencing the constant through the wrong class gives the other entity key.
	 */
	public static final String ENTITY_ENTITYFORM = "bos_entityform";
	
	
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
	 * Holds "advcontoolbar_orgstrtgy", not the card plugin's "toolbar_orgstrtgy".
	 */
	public static final String TOOLBAR_ORGSTRTGY = "advcontoolbar_orgstrtgy";
	public static final String BTN_ORGSTRTGY_NEWROW = "orgstrtgy_newrow";
	public static final String BTN_ORGSTRTGY_DELROW = "orgstrtgy_delrow";
	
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
	
	//保存类型标识
	public static final String SAVETYPE_BEFORE_ADD_BDVIEW = "SaveType_Before_Add_Bdview";
	public static final String SAVETYPE_BEFORE_CLOSE = "SaveType_Before_Close";
	public static final String SAVETYPE_BEFORE_TREENODECLICK = "SaveType_Before_TreeNodeClick";
	public static final String SAVETYPE_BEFORE_ENTRYROWCLICK = "SaveType_Before_EntryRowClick";
	public static final String SAVETYPE_SAVE = "SaveType_Save";
	//回调标识
	public static final String CLSCLBKID_DELORGSTRTGYENTRY = "closeCallBackId_delOrgStrtgyEntry";
	
	//页面标识
	public static final String PAGEID_BDCTRLSTRTGY = "bdCtrlStrtgyPageId";
	
	//操作标识
	public static final String OP_NEW = "new";
	public static final String OP_SAVE = "save";
	public static final String OP_CLOSE = "close";
	public static final String OP_NEWENTRY_BDVIEW = "newentry_bdview";
	public static final String OP_ORGSTRTGY_DELENTRY = "deleteentry_orgstrtgy";
	public static final String OPTYPE_NEWENTRY = "newentry";
	public static final String PARENTID = "parentid";
	public static final String ISLEAF = "isleaf";
	/**
	 * A String, not a Boolean, so it matches only in text comparisons. For example,
	 * String.valueOf(false).equals(FALSE) is true, while FALSE.equals(Boolean.FALSE) is false.
	 */
	public static final String FALSE = "false";

	/**
	 * Empty, so none of the four listener interfaces is attached to a control by this class.
	 */
	@Override
	public void initialize()
	{
	}

	/**
	 * Reads nothing from e, so CLSCLBKID_DELORGSTRTGYENTRY is never matched here.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e)
	{
	}

	@Override
	public void itemClick(ItemClickEvent evt){
	}
		
	
	/**
	 * Does not compare mbce's callback id with CALLBACKID_BEFORECLOSED, so no answer to a message
	 * box changes state here.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce)
	{
	}
	
	@Override
	public void afterCreateNewData(EventObject e)
	{
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e)
	{
	}
	
	/**
	 * Does not inspect adoe, so a finished OP_NEW, OP_SAVE or OP_CLOSE leads to no refresh from
	 * this class.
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
	
	public void loadBdCtrlStrtgyData(DynamicObject entity)
	{	
	}
	
	/**
	 * fid is never unboxed, so a null argument raises no NullPointerException.
	 */
	public void loadBdCtrlStrtgyDataTemp(Long fid)
	{
	}
	
	/**
	 * Adds no child nodes, so an expanded tree node gets none from this listener.
	 */
	public void queryTreeNodeChildren(TreeNodeEvent e)
	{
	}
};
