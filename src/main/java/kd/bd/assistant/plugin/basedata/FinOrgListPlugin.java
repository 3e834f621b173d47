/*
 * Hides the new, edit and delete buttons of the financial institution list after binding, and
 * stops a delete operation when any selected row still has child nodes in bd_finorg_tree.
 * beforeDoOperation walks the selected rows and calls isExistChildNode for each one; that method
 * asks the ORM whether any record names the row's id as its parent.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * The class Fin org list plugin.
 *
 */
public class FinOrgListPlugin extends AbstractListPlugin {
    /**
     * The constant FINORG_ENTITY.
     */
    private static final String FINORG_ENTITY = "bd_finorg_tree";

    /**
     * 加载数据到界面时隐藏新增、修改、删除按钮.
     *
     * @param e AfterBindDataEvent
     */
    @Override
    public void afterBindData(EventObject e) {
        // These three buttons are hidden each time data is bound, not only on the first load.
        this.getView().setVisible(Boolean.FALSE, "btnnew");
        this.getView().setVisible(Boolean.FALSE, "btnedit");
        this.getView().setVisible(Boolean.FALSE, "btndel");
    }

    /**
     * 删除操作执行前
     * @param event BeforeDoOperationEventArgs
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        // 获得按钮实例
        AbstractOperate oper = (AbstractOperate) event.getSource();
        // Only the delete operation key triggers the child check.
        if (oper.getOperateKey().equals("delete")) {
            BillList grid = (BillList) getView().getControl("billlistap");
            // 获得所有行选择
            ListSelectedRowCollection col = grid.getSelectedRows();
            for (ListSelectedRow obj : col) {
                long id = (long) obj.getPrimaryKeyValue();
                String name = obj.getName();
                // The first row found with children cancels the whole delete and shows that row's
                // name. Later rows are not checked, so only one blocked name is reported.
                if (this.isExistChildNode(id)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("操作失败，名称为：“%s”的金融机构存在下级，不能删除。", "FinOrgListPlugin_1", "bos-bd-formplugin", new Object[0]), name));
                    event.cancel = true;
                    return;
                }
            }
        }
    }

    /**
     * Is exist child node boolean.
     * 判断是否存在下级
     * @param id the id
     * @return the boolean
     */
    private boolean isExistChildNode(long id) {
        ORM orm = ORM.create();
        // True when at least one bd_finorg_tree record has its parent field equal to id.
        return orm.exists(FINORG_ENTITY, new QFilter[] {new QFilter("parent", "=", id)});
    }
}
