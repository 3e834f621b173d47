/*
 * Searches the control-unit organization tree on the assign form. afterCreateNewData caches, under
 * keys prefixed with the page id, the use org id and a marker that is "1" when the first record's
 * control strategy is "1" and "2" otherwise. search looks up control units in the control view
 * whose name or number contains the text and focuses the first match. Pressing enter again with
 * the same text steps through the cached matches in a cycle. With marker "1" the matches are
 * limited to orgs under the use org.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;

/**
 * 分配组织树形结构插件
 *
 */
public class AssignTreePlugin extends AbstractTreeListPlugin {
    /**
     * These keys are always joined to the page id before they are used in the page cache.
     */
    private static final String TREEVIEW = "treeviewap";
    private static final String SEARCHNODES = "searchNodes";
    private static final String USEORGIDKEY = "useOrgIdKey";
    //组织结构中控制单元的标识值
    private static final String ISCTRlUNIT = "1";
    private static final String SEARCHTEXTKEY = "searchTextKey";
    private static final String SELECTED_NODEKEY = "selected_nodeKey";
    private static  final String ASIGNFREEORASIGNLEVEL = "asignFreeOrAsignLevel";


    public static final String ENTITY_NUMBER = "entityNumber";
    public static final String USEORGID = "useOrgId";
    public static final String BOS_FORM_BUSINESS = "bos-form-business";

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        String entityNumber = null;
        List<Long> ids = (List<Long>) this.getView().getFormShowParameter().getCustomParam("ids");
        entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
        DynamicObject data = QueryServiceHelper.queryOne(entityNumber, "id, createorg, org, ctrlstrategy", new QFilter[] { new QFilter("id", "=", ids.get(0)) });
        String ctrlType = data.getString("ctrlstrategy");
        // Any strategy other than "1", including null, is stored as "2".
        if("1".equals(ctrlType)){
            this.getPageCache().put(this.getView().getPageId() + ASIGNFREEORASIGNLEVEL, "1");
        }else{
            this.getPageCache().put(this.getView().getPageId() + ASIGNFREEORASIGNLEVEL, "2");
        }

        // The id is cached as a string and parsed back with Long.valueOf in searchTreeNode; for
        // any other type only a tip is shown and nothing is cached.
        if (this.getView().getFormShowParameter().getCustomParam("useOrgId") instanceof Integer || this.getView().getFormShowParameter().getCustomParam("useOrgId") instanceof Long){
            this.getPageCache().put(this.getView().getPageId() + USEORGIDKEY, this.getView().getFormShowParameter().getCustomParam("useOrgId").toString());
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("加载组织ID异常", "AssignTreePlugin_0", BOS_FORM_BUSINESS,new Object[0]));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Only the tree search box gets this plugin as its enter listener.
        Search search_tree = this.getControl("searchap_tree");
        search_tree.addEnterListener(this);

    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String searchText = searchEnterEvent.getText();
        TreeView treeView = (TreeView)this.getView().getControl(TREEVIEW);
        // Blank text shows a tip and leaves the tree focus unchanged.
        if(!StringUtils.isBlank(searchText)) {
            checkTreeNodes(searchText, treeView);
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("请输入查询关键字。", "AssignTreePlugin_1", BOS_FORM_BUSINESS,new Object[0]));
        }
    }

    /**
     * Repeating the same non-empty text moves to the next cached match; new text runs a fresh
     * query and focuses its first hit. The text, the matches and the focused id all go into the
     * page cache for the next call.
     */
    private void checkTreeNodes(String searchText, TreeView treeView) {
        String oldSearchText = getPageCache().get(getView().getPageId() + SEARCHTEXTKEY);
        String oldSearchNodes;
        List<TreeNode> treeNodes;
        if(StringUtils.isNotEmpty(oldSearchText) && searchText.equals(oldSearchText)){
            oldSearchNodes = getPageCache().get(getView().getPageId() + SEARCHNODES);
            treeNodes = SerializationUtils.fromJsonStringToList(oldSearchNodes,TreeNode.class);

            String oldSelectedNodeId = getPageCache().get(getView().getPageId() + SELECTED_NODEKEY);
            // When no focused id is cached, this branch queries again and behaves like a new
            // search.
            if(null != oldSelectedNodeId) {
                switchCheckNode(treeView, treeNodes, oldSelectedNodeId);
            }else {
                treeNodes = searchTreeNode(searchText);
                if (null != treeNodes && treeNodes.size() > 0) {
                    treeView.focusNode(treeNodes.get(0));
                    getPageCache().put(getView().getPageId() + SELECTED_NODEKEY, treeNodes.get(0).getId());
                    getPageCache().put(getView().getPageId() + SEARCHNODES, SerializationUtils.toJsonString(treeNodes));
                    getPageCache().put(getView().getPageId() + SEARCHTEXTKEY, searchText);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("组织不存在。",
                            "AssignTreePlugin_2", "bos-bd-formplugin", new Object[0]));
                }
            }
        }else{
            treeNodes = searchTreeNode(searchText);
            if(null != treeNodes && treeNodes.size()>0){
                treeView.focusNode(treeNodes.get(0));
                getPageCache().put(getView().getPageId() + SELECTED_NODEKEY, treeNodes.get(0).getId());
                getPageCache().put(getView().getPageId() + SEARCHNODES, SerializationUtils.toJsonString(treeNodes));
                getPageCache().put(getView().getPageId() + SEARCHTEXTKEY, searchText);
            }else{
                getView().showTipNotification(ResManager.loadKDString("组织不存在。",
                        "AssignTreePlugin_2", "bos-bd-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Finds the node whose id matches the last focused one and focuses the node after it, wrapping
     * to the start. With three matches and the third focused, i + 1 = 3 is out of range, so index
     * 0 is chosen. If no node matches, neither the focus nor the cache changes.
     */
    private void switchCheckNode(TreeView treeView, List<TreeNode> treeNodes, String oldSelectedNodeId) {
        for(int i = 0; i<treeNodes.size();i++) {
            TreeNode node = treeNodes.get(i);
            String orgId = node.getId();
            if (orgId.equals(oldSelectedNodeId)) {
                TreeNode nextNode;
                int index;
                if (i + 1 >= treeNodes.size()) {
                    index = 0;
                } else {
                    index = i + 1;
                }
                nextNode = treeNodes.get(index);
                String nextNodeId = nextNode.getId();
                treeView.focusNode(nextNode);
                getPageCache().put(getView().getPageId() + SELECTED_NODEKEY, nextNodeId);
                return;
            }
        }
    }


    /**
     * Returns the matching control units as TreeNodes ordered by org id, which keeps the cycling
     * order steady between calls.
     */
    private List<TreeNode> searchTreeNode(String searchText){
        String asignFreeOrAsign = getPageCache().get(getView().getPageId() + ASIGNFREEORASIGNLEVEL);
        Long useOrgId = Long.valueOf(getPageCache().get(getView().getPageId() + USEORGIDKEY));
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);
        //根据控制维度找到树形组织表
        Long ctrlViewId = (Long)ctrlview.getPkValue();
        final StringBuilder bf = new StringBuilder();

        // The structure table supplies the parent id within a view, and the left join brings in
        // the org's name and number for the match.
        bf.append("SELECT o.fid,o.fname,t.fparentid,t.fviewid from t_org_structure t ");
        bf.append("left join T_ORG_ORG o on t.forgid=o.fid where t.FVIEWID = ? and (o.fname like ? or o.fnumber like ?)");
        bf.append(" and t.fisctrlunit = ?");

        SqlParameter[] params = null;
            // The values are bound in the order of the four placeholders: view id, name pattern,
            // number pattern and control-unit flag; searchText "HQ" gives the pattern %HQ%.
            params = new SqlParameter[4];
            params[0] = new SqlParameter(":fviewid", 12, ctrlViewId);
            params[1] = new SqlParameter(":fname", 12, "%" + searchText + "%");
            params[2] = new SqlParameter(":fnumber", 12, "%" + searchText + "%");
            params[3] = new SqlParameter(":fisctrlunit", 12, ISCTRlUNIT);

        bf.append(" order by o.fid asc");
        final String sql = bf.toString();
        List<TreeNode> treeNodes = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<List<TreeNode>>() {
            public List<TreeNode> handle(ResultSet rs) throws Exception {
                List<TreeNode> treeNodes = new ArrayList<>(8);
                //解析数据，返回前端给treenode赋值用
                while (rs.next()) {
                    String id = rs.getString(1);
                    String name = rs.getString(2);
                    String parentid = rs.getString(3);
                    // The selected view id column is not read; each node keeps parent id, id and
                    // name in the order TreeNode takes them.
                    TreeNode treeNode = new TreeNode(parentid, id,name);
                    treeNodes.add(treeNode);
                }
                return treeNodes;
            }
        });

        //自由分配组织处理组织节点
        if("1".equals(asignFreeOrAsign)){
            List<Long> useOrgIds = new ArrayList<>(1);
            useOrgIds.add(useOrgId);
            List<Long> subOrgIds = OrgServiceHelper.getAllSubordinateOrgs(ctrlViewId, useOrgIds, true);

            // The iterator's own remove is used so nodes can be deleted while looping without a
            // ConcurrentModificationException.
            for(Iterator<TreeNode> it = treeNodes.iterator(); it.hasNext();){
                TreeNode node = it.next();
                if(!subOrgIds.contains(Long.valueOf(node.getId()))){
                    it.remove();
                }
            }
        }
        return treeNodes;
    }
}
