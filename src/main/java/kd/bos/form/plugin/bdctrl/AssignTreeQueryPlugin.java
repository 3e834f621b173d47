/*
 * Handles the enter key of the tree search box on a base-data assignment list. The typed text is
 * matched against organization names and numbers by SQL, limited to the control view of the entity
 * passed in as the "entityNumber" custom parameter. A new search expands the ancestors of the
 * first match, then focuses and checks it. Pressing enter again with the same text moves the check
 * to the next match, wrapping back to the first. Page cache entries keyed by page id plus a suffix
 * carry the checked nodes, the selected node id and the last search text from one press to the
 * next.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.plugin.bdctrl.helper.BaseDataCommonServiceHelper;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * @Desc 基础资料分配，查询plugin
 */
public class AssignTreeQueryPlugin extends AbstractTreeListPlugin {

	private static final String TREEVIEW = "treeviewap";
    private static final String CHECKEDNODES = "checkedNodes";
    
    /**
     * Bound to t.fisctrlunit in the query, so only rows flagged with this value are found.
     */
    private static final String ISCTRlUNIT = "1";
    
   /**
    * 缓存中输入的关键字的Key
    */
    private static final String SEARCHTEXTKEY = "searchTextKey";
    /**
	 * 选择行的节点Key
	 */
    private static final String SELECTED_NODEKEY = "selected_nodeKey";
	
	@Override
	public void registerListener(EventObject e) {
		// Registering this plugin as the enter listener is what routes each enter press in the
		// search box to search.
		Search searchTree = this.getControl("searchap_tree");
		searchTree.addEnterListener(this);
	}
	
	/**
     * 查询树节点并定位
     *
     * @param searchEnterEvent 查询事件
     */
    public void search(SearchEnterEvent searchEnterEvent) {
        String searchText = searchEnterEvent.getText();
        TreeView treeView = (TreeView)this.getView().getControl("treeviewap");
        if(!StringUtils.isBlank(searchText)) {
            // The cached value is the JSON list of nodes checked by the previous press; unchecking
            // them first leaves a single checked node after the new one is checked.
            String checkedNodesStr = (String)this.getPageCache().getBigObject(this.getView().getPageId() + "checkedNodes");
            
            if(StringUtils.isNotEmpty(checkedNodesStr)){
                List<String> nodeIds = new ArrayList(8);
                List<TreeNode> nodes = SerializationUtils.fromJsonStringToList(checkedNodesStr, TreeNode.class);

                for (TreeNode node : nodes) {
                    nodeIds.add(node.getId());
                }
                treeView.uncheckNodes(nodeIds);
            }
           
            //根据输入的文字定位到当前节点
            this.checkTreeNodes(searchText, treeView);
        } else {
        	this.getView().showTipNotification(ResManager.loadKDString("请输入查询关键字。", "AssignTreeQueryPlugin_0", "bos-bd-formplugin", new Object[0]));
        }
    }

    private void checkTreeNodes(String searchText, TreeView treeView) {
    	String oldSearchText = (String)this.getPageCache().getBigObject(this.getView().getPageId() + "searchTextKey");
        //如果搜索框内的文本未改变，切换到下一条匹配记录
        List<TreeNode> treeNodes;
        // Cycling only happens when a previous search text exists and equals the new text;
        // otherwise the query reruns and the first match is shown.
        if (StringUtils.isNotEmpty(oldSearchText) && searchText.equals(oldSearchText)) {
        	//切换勾选记录
        	treeNodes = searchTreeNode(searchText);
        	String oldSelectedNodeId = (String)this.getPageCache().getBigObject(this.getView().getPageId() + "selected_nodeKey");
        	// With no stored selected id, control falls through to a fresh search, so the query
        	// runs a second time.
        	if(null != oldSelectedNodeId){
        		//指定勾选下一条
        		switchCheckNode(treeView,treeNodes,oldSelectedNodeId);
        		return;
        	} 
        } 
        //如果搜索框内文本被修改，重新查询并定位到第一条
        treeNodes = searchTreeNode(searchText);
        if(CollectionUtils.isEmpty(treeNodes)){
        	this.getView().showTipNotification(ResManager.loadKDString("组织不存在。", "AssignTreeQueryPlugin_1", "bos-bd-formplugin", new Object[0]));
        	return;
        }
        
        //取第一个匹配节点并查询其父节点
        TreeNode node = treeNodes.get(0);
        List<TreeNode> parentNodes = new ArrayList(treeNodes.size() * 2);
        // Fills parentNodes nearest parent first, up to the root.
        this.getParentNode(node, parentNodes);
        
        //先展开指定树
        for(int i = parentNodes.size() - 1; i > -1; --i) {
            TreeNode parentNode = parentNodes.get(i);
            treeView.queryTreeNodeChildren(parentNode.getParentid(), parentNode.getId());
            treeView.expand(parentNode.getId());
            treeView.focusNode(parentNode);
        }
        treeView.focusNode(node);
        treeView.checkNode(node);
        List<TreeNode>  tempList = new ArrayList<>(1);
        tempList.add(treeNodes.get(0));
        // Only the first match is recorded as checked, which is what the next search will uncheck.
        this.getPageCache().putBigObject(this.getView().getPageId() + "checkedNodes", SerializationUtils.toJsonString(tempList));
        
        // Storing the id and the text together is what lets an unchanged text on the next press
        // step to the following match.
        this.getPageCache().putBigObject(this.getView().getPageId() + "selected_nodeKey", treeNodes.get(0).getId());
        this.getPageCache().putBigObject(this.getView().getPageId() + "searchTextKey", searchText);
    }

	private void switchCheckNode(TreeView treeView, List<TreeNode> treeNodes, String oldSelectedNodeId) {
		//在查询结果中找到上次勾选的节点
		for(int i=0; i<treeNodes.size() ;i++){
			TreeNode node = treeNodes.get(i);
			String orgId = node.getId();
			if(orgId.equals(oldSelectedNodeId)){
				int index = 0;
				// Wraps around: with 3 matches and the old id at index 2, the next index is 0.
				if((i+1) >= treeNodes.size()){
					//回到原点
					index = 0;
				}else{
					index = i + 1;
				}
				 TreeNode nextNode = treeNodes.get(index);
				 String nextNodeId = nextNode.getId();
				 //展开当前树
				 List<TreeNode> parentNodes = new ArrayList(treeNodes.size() * 2);
		         this.getParentNode(nextNode, parentNodes);
		        
		        for(int j = parentNodes.size() - 1; j > -1; --j) {
		            TreeNode parentNode = parentNodes.get(j);
		            // An empty string is passed as the parent id here, while checkTreeNodes passes
		            // the node's real parent id.
		            treeView.queryTreeNodeChildren("", parentNode.getId());
		            treeView.expand(parentNode.getId());
		        }
		        List<TreeNode>  nodes = new ArrayList<>(1);
		        nodes.add(nextNode);
		        this.getPageCache().putBigObject(this.getView().getPageId() + "checkedNodes", SerializationUtils.toJsonString(nodes));
		        treeView.focusNode(nextNode);
		        treeView.checkNode(nextNode);
		        // The search text key is not rewritten here because it already equals the current
		        // text.
		        this.getPageCache().putBigObject(this.getView().getPageId() + "selected_nodeKey", nextNodeId);
		        return;
			}
		}
	}
	
	 /***
     * 查询树节点，根据组织number，组织name
     */
    private List<TreeNode> searchTreeNode(String searchText){
    	
    	String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam("entityNumber");
    	//取得基础资料管控视图
    	DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityNumber);
    	
    	// Joins the org structure of the control view to org rows that have status 'C' and are
    	// enabled. Ordering by o.fid keeps the match order stable, so stepping by index between
    	// presses stays consistent.
    	String sql = "SELECT o.fid,o.fname,t.fparentid,t.fviewid from t_org_structure t left join T_ORG_ORG o on t.forgid=o.fid "  
                + "where t.FVIEWID = ? and o.fstatus = 'C' and o.fenable = '1' and (o.fname like ? or o.fnumber like ?) and t.fisctrlunit = ? order by o.fid asc";
        // The text is wrapped in % on both sides, so any name or number containing it as a
        // substring matches.
        SqlParameter[] params = new SqlParameter[]{new SqlParameter(":fviewid", 12, (Long)ctrlView.getPkValue()), new SqlParameter(":fname", 12, "%" + searchText + "%"), new SqlParameter(":fnumber", 12, "%" + searchText + "%"), new SqlParameter(":fisctrlunit", 12, ISCTRlUNIT)};
        List<TreeNode> treeNodes = (List)DB.query(DBRoute.basedata, sql, params, (rs) -> {
            List<TreeNode> tnodes = new ArrayList(10);
            while(rs.next()) {
            	
            	 // The columns are passed to the constructor in the order fparentid, fid, fname.
            	 TreeNode treeNode = new TreeNode(rs.getString(3), rs.getString(1), rs.getString(2));
            	 tnodes.add(treeNode);
            }
            return tnodes;
        });
        return treeNodes;
    }
    
   /**
    * 递归冒泡查询父节点
    */
    private void getParentNode(TreeNode treeNode, List<TreeNode> parentNodes) {
        String parentId = treeNode.getParentid();
        // Recursion stops at a node with an empty parent id, or when the helper finds no node for
        // that id.
        if (StringUtils.isNotEmpty(parentId)) {
        	String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam("entityNumber");
            // Long.valueOf throws NumberFormatException if the parent id is not numeric.
            TreeNode parentNode = BaseDataCommonServiceHelper.queryNodeByOrgId(Long.valueOf(parentId),entityNumber);
            if(null != parentNode){
	            parentNodes.add(parentNode);
	            this.getParentNode(parentNode, parentNodes);
            }
        }
    }
}
