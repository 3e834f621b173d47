// Stand-in for the host platform: runs operations. A form's operation runs the form plugins'
// beforeDoOperation, the operation on the store, then afterDoOperation; the operation itself runs
// the operation plugins and validators its metadata lists, takes its type from the entity's
// metadata and has the plain effect of that type on the store.
package standin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;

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
        FormOperate op = "save".equals(type(entity, key)) ? new kd.bos.entity.operate.Save(key)
                : "submit".equals(type(entity, key)) ? new kd.bos.entity.operate.Submit(key) : new FormOperate(key, type(entity, key));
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
        } else if ("newentry".equals(op.getType())) {
            // a new row at the end of the entry that the operation's metadata names
            view.getModel().createNewEntryRow(Meta.get(entity).operations.get(key).getString("entryKey"));
            result = new OperationResult();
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
            case "copy":
                if (!view.getSelectedRows().isEmpty()) {
                    showBill(view, view.getSelectedRows().get(0).getPrimaryKeyValue(), true);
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
        showBill(view, pk, false);
    }

    /** A copy opens as a new record ("iscopy") that takes the row pk's values. */
    private static void showBill(AbstractListView view, Object pk, boolean copy) {
        FormShowParameter p = new kd.bos.bill.BillShowParameter();
        p.setFormId(view.getBillFormId());
        p.setPkId(pk);
        p.setStatus(pk == null || copy ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        if (copy) {
            p.setCustomParam("iscopy", Boolean.TRUE);
        }
        view.fire(AbstractListPlugin.class, l -> l.beforeShowBill(new BeforeShowBillFormEvent(view, (kd.bos.bill.BillShowParameter) p)));
        view.showForm(p);
    }

    /**
     * Runs an operation of an entity on the given rows, as the platform does: the operation
     * plugins and validators its metadata lists for the key, in the platform's order
     * (onPreparePropertys, onAddValidators, the validators, beforeExecuteOperationTransaction,
     * beginOperationTransaction, the effect on the store, endOperationTransaction,
     * afterExecuteOperationTransaction). A validator's error drops that row; a cancel stops all.
     */
    public static OperationResult execute(String entity, String key, DynamicObject[] data, OperateOption option) {
        OperationResult result = new OperationResult();
        OperateOption opt = option == null ? OperateOption.create() : option;
        String type = type(entity, key);
        Meta meta = Meta.get(entity);
        JSONObject op = meta == null ? null : meta.operations.get(key);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (Object cls : op == null || op.getJSONArray("plugins") == null ? new ArrayList<>() : op.getJSONArray("plugins")) {
            AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) newInstance(cls.toString());
            p.initialize(Types.of(entity), opt, result);
            plugins.add(p);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs add = new AddValidatorsEventArgs();
        for (Object cls : op == null || op.getJSONArray("validators") == null ? new ArrayList<>() : op.getJSONArray("validators")) {
            AbstractValidator v = (AbstractValidator) newInstance(cls.toString());
            v.setEntityKey(entity);
            add.addValidator(v);
        }
        plugins.forEach(p -> p.onAddValidators(add));
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (int i = 0; i < data.length; i++) {
            valid.add(new ExtendedDataEntity(data[i], i));
        }
        for (AbstractValidator v : add.getValidators()) {
            if (valid.isEmpty()) {
                break;
            }
            ExtendedDataEntity[] rows = valid.toArray(new ExtendedDataEntity[0]);
            v.initialize(rows, opt);
            v.validate();
            valid.clear();
            for (ExtendedDataEntity row : rows) {
                if (row != null && !v.getErrors().containsKey(row)) {
                    valid.add(row);
                }
            }
            v.getErrors().values().forEach(messages -> messages.forEach(m -> result.getErrors().add(m)));
            if (!v.getErrors().isEmpty()) {
                result.setSuccess(false);
            }
        }
        if (valid.isEmpty()) {
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(valid);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                result.setSuccess(false);
                result.setMessage(before.getCancelMessage());
                result.getErrors().add(before.getCancelMessage());
                return result;
            }
        }
        DynamicObject[] rows = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        if ("save".equals(type) || "submit".equals(type)) {
            for (DynamicObject o : rows) {
                if (Values.emptyId(o.getPkValue())) {
                    o.set("id", Store.newId());
                }
            }
        }
        if ("save".equals(type) && opt.getVariableValue("becEventOperationParams") == null) {
            opt.setVariableValue("becEventOperationParams", ChangeSet.of(entity, rows));
        }
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(rows);
        plugins.forEach(p -> p.beginOperationTransaction(begin));
        effect(entity, type, rows, result);
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(rows);
        plugins.forEach(p -> p.endOperationTransaction(end));
        AfterOperationArgs after = new AfterOperationArgs(key, rows);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        return result;
    }

    /**
     * The operation's own effect by its type. Save fills a row's master id with its id where it
     * is 0; delete keeps a tree row whose children stay.
     */
    private static void effect(String entity, String type, DynamicObject[] data, OperationResult result) {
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
                    if (tree(entity) && !Filters.filter(Store.loadAll(entity), new QFilter("parent", "=", o.getPkValue())).isEmpty()) {
                        result.setSuccess(false);
                        result.getErrors().add(o.getString("number") + "：存在下级资料，不允许删除。");
                        continue;
                    }
                    Store.delete(entity, o.getPkValue());
                    result.getSuccessPkIds().add(o.getPkValue());
                    continue;
                default:
                    continue;
            }
            if (o.containsProperty("masterid") && o.getLong("masterid") == 0L) {
                o.set("masterid", o.getPkValue());
            }
            DynamicObject parent = tree(entity) ? o.getDynamicObject("parent") : null;
            if (tree(entity) && o.containsProperty("longnumber")) {
                o.set("longnumber", parent == null ? o.getString("number") : parent.getString("longnumber") + "." + o.getString("number"));
                if (o.containsProperty("level")) {
                    o.set("level", parent == null ? 1 : parent.getInt("level") + 1);
                }
            }
            Store.save(o);
            if (parent != null && parent.containsProperty("isleaf") && parent.getBoolean("isleaf")) {
                DynamicObject stored = Store.loadById(entity, parent.getPkValue());
                stored.set("isleaf", false);
                Store.save(stored);
            }
            result.getSuccessPkIds().add(o.getPkValue());
        }
    }

    /** A tree entity has a parent field on itself; the store keeps its long numbers, levels and leaves. */
    private static boolean tree(String entity) {
        return ("basedata:" + entity).equals(Meta.get(entity).type("parent"));
    }

    private static Object newInstance(String cls) {
        try {
            return Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setIfPresent(DynamicObject o, String field, Object value) {
        if (o.containsProperty(field)) {
            o.set(field, value);
        }
    }
}
