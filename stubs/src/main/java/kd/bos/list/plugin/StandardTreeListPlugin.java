// Stand-in for the host platform: the base of standard tree list plugins: the tree part of the list it serves.
package kd.bos.list.plugin;

import kd.bos.form.IFormView;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;

public abstract class StandardTreeListPlugin extends AbstractTreeListPlugin {

    protected ITreeListView treeListView;

    /** The show parameter of a group form opened from the tree, calling back this plugin with the action id. */
    protected kd.bos.bill.BillShowParameter createFormShowParameter(String entityId, String nodeId, String actionId) {
        kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
        p.setFormId(entityId);
        p.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
        p.setCloseCallBack(new kd.bos.form.CloseCallBack(this, actionId));
        return p;
    }

    public ITreeListView getTreeListView() {
        return treeListView;
    }

    public TreeListModel getTreeModel() {
        return treeListView.getTreeModel();
    }

    public void setTreeListView(ITreeListView treeListView) {
        this.treeListView = treeListView;
    }

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        if (view instanceof ListView) {
            treeListView = ((ListView) view).getTreeListView();
        }
    }
}
