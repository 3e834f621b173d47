// Stand-in for the host platform: runs operations. A form's operation runs the form plugins'
// beforeDoOperation, the operation on the store, then afterDoOperation; the operation itself takes
// its type from the entity's metadata and has the plain effect of that type on the store.
package standin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;

public final class Operations {

    private Operations() {
    }

    /** The type of an operation: "type" in the entity's metadata, else the key itself. */
    static String type(String entity, String key) {
        Meta m = Meta.get(entity);
        JSONObject op = m == null ? null : m.operations.get(key);
        String type = op == null ? null : op.getString("type");
        return type != null ? type : key;
    }

    public static OperationResult invoke(FormView view, String key) {
        String entity = view.getEntityId();
        FormOperate op = new FormOperate(key, type(entity, key));
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        view.fire(p -> p.beforeDoOperation(before));
        if (before.cancel) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result;
        if (view instanceof AbstractListView) {
            result = invokeOnList((AbstractListView) view, op);
        } else if (Meta.get(entity) != null && Meta.get(entity).isEntity()) {
            DynamicObject data = view.getModel().getDataEntity(true);
            result = execute(entity, key, new DynamicObject[] {data}, op.getOption());
            if (result.isSuccess() && data.getDataEntityState().getFromDatabase()) {
                view.getModel().setDataChanged(false);
                view.getFormShowParameter().setPkId(data.getPkValue());
                view.getFormShowParameter().setStatus(OperationStatus.EDIT);
            }
            if (result.isSuccess() && view.getParentView() instanceof AbstractListView) {
                // the list that opened the form learns that its data changed
                view.getParentView().getPageCache().put("listdatachanged", "1");
            }
        } else {
            result = new OperationResult();
        }
        view.fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, key, result)));
        view.getMessages().addAll(result.getErrors());
        return result;
    }

    private static OperationResult invokeOnList(AbstractListView view, FormOperate op) {
        String entity = view.getBillFormId();
        switch (op.getType()) {
            case "new":
            case "addnew":
                showBill(view, null);
                return new OperationResult();
            case "modify":
            case "view":
                if (!view.getSelectedRows().isEmpty()) {
                    showBill(view, view.getSelectedRows().get(0).getPrimaryKeyValue());
                }
                return new OperationResult();
            default:
                List<DynamicObject> rows = new ArrayList<>();
                for (ListSelectedRow row : view.getSelectedRows()) {
                    DynamicObject o = Store.loadById(entity, row.getPrimaryKeyValue());
                    if (o != null) {
                        rows.add(o);
                    }
                }
                return execute(entity, op.getOperateKey(), rows.toArray(new DynamicObject[0]), op.getOption());
        }
    }

    /** Opens a row's edit form from a list, after the list plugins' beforeShowBill. */
    private static void showBill(AbstractListView view, Object pk) {
        FormShowParameter p = new kd.bos.bill.BillShowParameter();
        p.setFormId(view.getBillFormId());
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        view.fire(AbstractListPlugin.class, l -> l.beforeShowBill(new BeforeShowBillFormEvent(view, (kd.bos.bill.BillShowParameter) p)));
        view.showForm(p);
    }

    /** Runs an operation of an entity on the given rows, has its effect on the store, then runs its operation plugins. */
    public static OperationResult execute(String entity, String key, DynamicObject[] data, OperateOption option) {
        OperationResult result = new OperationResult();
        String type = type(entity, key);
        for (DynamicObject o : data) {
            switch (type) {
                case "save":
                    break;
                case "submit":
                    setIfPresent(o, "status", "B");
                    break;
                case "audit":
                    setIfPresent(o, "status", "C");
                    break;
                case "unaudit":
                case "unsubmit":
                    setIfPresent(o, "status", "A");
                    break;
                case "enable":
                    setIfPresent(o, "enable", "1");
                    break;
                case "disable":
                    setIfPresent(o, "enable", "0");
                    break;
                case "delete":
                    Store.delete(entity, o.getPkValue());
                    result.getSuccessPkIds().add(o.getPkValue());
                    continue;
                default:
                    continue;
            }
            Store.save(o);
            result.getSuccessPkIds().add(o.getPkValue());
        }
        afterExecute(entity, key, data);
        return result;
    }

    /** The operation plugins that the entity's metadata lists for the key: afterExecuteOperationTransaction on the rows. */
    private static void afterExecute(String entity, String key, DynamicObject[] data) {
        Meta meta = Meta.get(entity);
        JSONObject op = meta == null ? null : meta.operations.get(key);
        if (op == null || op.getJSONArray("plugins") == null) {
            return;
        }
        for (Object cls : op.getJSONArray("plugins")) {
            try {
                kd.bos.entity.plugin.AbstractOperationServicePlugIn p = (kd.bos.entity.plugin.AbstractOperationServicePlugIn) Class
                        .forName(cls.toString()).getDeclaredConstructor().newInstance();
                p.afterExecuteOperationTransaction(new kd.bos.entity.plugin.args.AfterOperationArgs(key, data));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void setIfPresent(DynamicObject o, String field, Object value) {
        if (o.containsProperty(field)) {
            o.set(field, value);
        }
    }
}
