// Stand-in for the host platform: the base of standard tree list plugins: the tree part of the list it serves.
package kd.bos.list.plugin;

import kd.bos.form.IFormView;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;

public abstract class StandardTreeListPlugin extends AbstractTreeListPlugin {

    protected ITreeListView treeListView;

    /** The show parameter of a group form opened from the tree for a node ("id"), calling back this plugin with the action id. */
    protected kd.bos.bill.BillShowParameter createFormShowParameter(String entityId, String nodeId, String actionId) {
        kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
        p.setFormId(entityId);
        p.setCustomParam("id", nodeId);
        p.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
        p.setCloseCallBack(new kd.bos.form.CloseCallBack(this, actionId));
        return p;
    }

    /** The tree's delete of a group node, confirmed: the group entity's delete operation on the current node, then the tree is refreshed. */
    @Override
    public void confirmCallBack(kd.bos.form.events.MessageBoxClosedEvent e) {
        if (!"group_bar_del".equals(e.getCallBackId()) || e.getResult() != kd.bos.form.MessageBoxResult.Yes) {
            return;
        }
        String entity = getTreeModel().getGroupProp().getBaseEntityId();
        kd.bos.dataentity.entity.DynamicObject group = standin.Store.loadById(entity,
                Long.valueOf(String.valueOf(getTreeModel().getCurrentNodeId())));
        kd.bos.servicehelper.operation.OperationServiceHelper.executeOperate("delete", entity,
                new kd.bos.dataentity.entity.DynamicObject[] {group}, kd.bos.dataentity.OperateOption.create());
        getTreeModel().refreshNode(getTreeModel().getRoot().getId());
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
