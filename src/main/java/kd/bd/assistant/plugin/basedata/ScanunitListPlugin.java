/*
 * Runs the scan point tree list: it shows or hides the enable, disable and usedisable buttons
 * according to the enable state of the selected rows, and it sets the caption of the tree's root.
 * initialize computes the button state once and registers a row click listener that recomputes it.
 * setEntryRowsListener gathers the selected primary keys and asks checkDataIsEnable, which queries
 * bos_sscunitlist, whether every selected record is enabled. afterCreateNewData renames the root
 * node through the tree view's list view.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeBuildTreeNodeEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListGridView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;

/**
 * 扫描点设置的树形列表插件
 *
 */
public class ScanunitListPlugin extends AbstractTreeListPlugin {

    /**
     * Before build tree node.
     *　@param e BeforeBuildTreeNodeEvent
     */
    @Override
    public void beforeBuildTreeNode(BeforeBuildTreeNodeEvent e) {
        super.beforeBuildTreeNode(e);
    }

    /**
     * Initialize.
     */
    @Override
    public void initialize() {
        super.initialize();
        // Button visibility is set here and again whenever the selected rows change.
        BillList list = (BillList) this.getControl("billlistap");
        //根据选中行控制启用、禁用按钮
        setEntryRowsListener(list);
        // The anonymous listener captures the same list control and runs the same visibility
        // routine on each row click.
        list.addListRowClickListener(new ListRowClickListener() {
            @Override
            public void listRowClick(ListRowClickEvent evt) {
                setEntryRowsListener(list);
            }
        });
    }

    /**
     * 根据选中行的启用状态控制按钮显示
     *
     * @param list the list
     */
    private void setEntryRowsListener(BillList list) {
        //获取表格节点
        ListGridView listview = (ListGridView)this.getView().getControl("gridview");
        //获取选中的分录行集合
        ListSelectedRowCollection collection = ((IListView)this.getView()).getSelectedRows();

        IFormView view = this.getView();

        //无选中行
        if (collection.size() == 0){
            //将启用和禁用按钮都显示
            view.setVisible(true,"enable");
            view.setVisible(true,"disable");
            // With nothing selected, usedisable is hidden while both enable and disable are
            // offered.
            view.setVisible(false,"usedisable");
            return;
        }
        //收集选中行的主键
        List primaryKey = new ArrayList<>(collection.size());
        // The raw List holds each selected row's primary key, in selection order, for the id "in"
        // filter.
        for(int i=0; i<collection.size(); i++){
            ListSelectedRow rowObj = collection.get(i);
            //主键
            Object primaryKeyValue = rowObj.getPrimaryKeyValue();
            primaryKey.add(primaryKeyValue);
        }

        // This is true only when every selected record is enabled, as decided by
        // checkDataIsEnable.
        boolean isDisable = checkDataIsEnable(primaryKey);

        //单据启用，不能选择启用，只能选择禁用
        if (isDisable){
            // When all selected records are enabled, enable is hidden and usedisable shown, while
            // disable keeps whatever visibility it already had.
            view.setVisible(false,"enable");
            view.setVisible(true,"usedisable");
        }else{
            //单据禁用，不能选择禁用，只能选择启用
            view.setVisible(true,"enable");
            // When any selected record is disabled or missing from the query, both disable and
            // usedisable are hidden and enable is shown.
            view.setVisible(false,"disable");
            view.setVisible(false,"usedisable");
        }

    }

    /**
     * Check data is enable boolean.
     *
     * @param primaryKeyValue the primary key value
     * @return the boolean
     */
    private boolean checkDataIsEnable(List primaryKeyValue) {
        //判断所选数据是否都已启用
        boolean isDisable = false; // 是否启用
        QFilter filterb1 = new QFilter("id", "in", primaryKeyValue);
        ORM orm = ORM.create();
        // The try-with-resources block closes the DataSet once it has been converted; the first
        // argument only labels the query.
        try (DataSet ds = orm.queryDataSet("gl.SscunitListPlugin.checkDataIsEnable",
                "bos_sscunitlist", "enable", new QFilter[] { filterb1 })) {
            //可以取出select的表、变量，来转换成dynamicObject
            DynamicObjectCollection d = ORMUtil.toDynamicObjectCollection(ds, "bos_sscunitlist");
            // No matching records, such as ids that no longer exist, counts as not enabled.
            if (d.size() == 0) {
                return false;
            }
            for (int i = 0; i < d.size(); i++) {
                DynamicObject dynamicObject = d.get(i);
                String enable = dynamicObject.getString("enable");
                // enable is read as a string, and a single row with "0" makes the result false;
                // rows with "1" and "0" together give false.
                if ("0".equals(enable)) {
                    return false;
                }
            }
            // Reached only when at least one row exists and none has enable "0", so any other
            // value, such as "1", counts as enabled.
            isDisable = true;
        }
        return isDisable;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TreeView tv = (TreeView) getControl("treeview");
        // Without a treeview control the root caption is left unchanged.
        if (tv != null) {
            ListView tr = (ListView) tv.getView();
            TreeListView treeView = (TreeListView) tr.getTreeListView();
            TreeNode rootNode = treeView.getRoot();

            // The root caption is a localized string loaded from the ssc-task-formplugin resource
            // project.
            rootNode.setText(ResManager.loadKDString("扫描点设置", "SscunitListPlugin_0", "ssc-task-formplugin", new Object[] {}));
        }
    }

}
