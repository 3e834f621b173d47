// Stand-in for the host platform: the host's entry. It keeps the store and the signed-in user and
// org, calls open-API services, and opens forms and lists and takes the user's actions on them.
package standin;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeBuildTreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.entity.filter.FilterModel;
import kd.bos.entity.filter.FilterObject;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.mvc.list.TreeListView;
import kd.bos.mvc.report.ReportView;

public final class Host {

    private Host() {
    }

    private static long rootOrgId;

    /** Drops all data, open forms and settings: the next call starts on an empty store. */
    public static void reset() {
        Store.reset();
        rootOrgId = 0L;
        Permissions.reset();
        signIn(1L, 0L);
    }

    /** Signs a user in at an org: the RequestContext of every following request. */
    public static void signIn(long userId, long orgId) {
        RequestContext.set(new RequestContext(userId, orgId));
    }

    /**
     * Stores an org and its place in each of the given org views (by number, e.g. "01", "10",
     * "16"): under the parent, or as a root where the parent is null. The first root stored is
     * the root org.
     */
    public static DynamicObject org(String number, String name, Object parentId, boolean ctrlUnit, String... viewNumbers) {
        DynamicObject org = insert("bos_org", "number", number, "name", name);
        if (parentId == null && rootOrgId == 0L) {
            rootOrgId = (Long) org.getPkValue();
        }
        for (String view : viewNumbers) {
            long viewId = Long.parseLong(view);
            if (Store.loadById("bos_org_viewschema", viewId) == null) {
                DynamicObject v = new DynamicObject(Types.of("bos_org_viewschema"));
                v.set("id", viewId);
                v.set("number", view);
                v.set("name", view);
                Store.save(v);
            }
            String longNumber = number;
            for (DynamicObject s : Orgs.structure(viewId)) {
                if (parentId != null && s.getLong("org_id") == Values.toLong(parentId)) {
                    longNumber = s.getString("longnumber") + "!" + number;
                }
            }
            insert("bos_org_structure", "org", org.getPkValue(), "view", viewId, "parent", parentId,
                    "longnumber", longNumber, "level", longNumber.split("!").length, "isctrlunit", ctrlUnit, "isfreeze", false);
        }
        return Store.loadById("bos_org", org.getPkValue());
    }

    public static long rootOrgId() {
        return rootOrgId;
    }

    /** Calls an open-API service as the platform does: doCustomService with the caller's parameters. */
    public static Object callApi(String serviceClass, Map<String, Object> params) {
        try {
            Object service = Class.forName(serviceClass).getDeclaredConstructor().newInstance();
            Method m = service.getClass().getMethod("doCustomService", Map.class);
            return m.invoke(service, params);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores a new row of an entity with the given field values (name, value, name, value, ...). */
    public static DynamicObject insert(String entity, Object... nameValues) {
        DynamicObject o = new DynamicObject(Types.of(entity));
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            o.set((String) nameValues[i], nameValues[i + 1]);
        }
        Store.save(o);
        return o;
    }

    /** Loads a stored row again. */
    public static DynamicObject load(String entity, Object id) {
        return Store.loadById(entity, id);
    }

    // ---- forms ----

    /** Opens a form by its id, as new data. */
    public static FormView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return open(p);
    }

    /** Opens a form, or a list where the parameter is a ListShowParameter. */
    public static FormView open(FormShowParameter parameter) {
        return show(parameter, null);
    }

    /** Opens the list of an entity's rows. */
    public static ListView openList(String entity) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        return (ListView) open(p);
    }

    /** Opens a form for its parent, as the platform does for IFormView.showForm. */
    public static FormView show(FormShowParameter parameter, FormView parent) {
        FormView view;
        if (parameter instanceof ListShowParameter) {
            Meta m = Meta.get(((ListShowParameter) parameter).getBillFormId());
            if (m == null) {
                throw new IllegalArgumentException("没有列表" + ((ListShowParameter) parameter).getBillFormId() + "的元数据");
            }
            view = new ListView((ListShowParameter) parameter, m);
        } else {
            Meta m = Meta.get(parameter.getFormId());
            if (m == null) {
                throw new IllegalArgumentException("没有表单" + parameter.getFormId() + "的元数据");
            }
            view = m.raw.containsKey("reportQuery") ? new ReportView(parameter, m) : new FormView(parameter, m);
        }
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
        }
        view.setParent(parent);
        view.beginRequest();
        kd.bos.form.events.PreOpenFormEventArgs pre = new kd.bos.form.events.PreOpenFormEventArgs(view);
        view.fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            // the form does not open: the user sees the cancel message
            if (pre.getCancelMessage() != null) {
                view.showErrorNotification(pre.getCancelMessage());
            }
            return view;
        }
        if (view instanceof ListView && ((ListView) view).isTreeList()) {
            createTree((ListView) view);
        }
        EventObject e = new EventObject(view);
        Object pk = parameter.getPkId();
        DynamicObject stored = pk == null || !view.getMeta().isEntity() || view instanceof ListView
                ? null : Store.loadById(view.getMeta().id, pk);
        if (stored != null && Boolean.TRUE.equals(parameter.getCustomParam("iscopy"))) {
            // a copy: a new record with the stored row's values, less its id and master id
            parameter.setPkId(null);
            DynamicObject copy = (DynamicObject) new kd.bos.dataentity.entity.CloneUtils(false, true).clone(stored);
            String master = kd.bos.servicehelper.basedata.BaseDataServiceHelper.getMasterIdPropName(view.getMeta().id);
            if (!"id".equals(master)) {
                copy.set(master, null);
            }
            view.getBillModel().push(copy);
            view.fire(kd.bos.form.plugin.AbstractFormPlugin.class, p -> p.afterCopyData(e));
        } else if (stored != null) {
            view.getBillModel().push(stored);
            view.fire(p -> p.afterLoadData(e));
        } else {
            view.getBillModel().createNewData();
            view.fire(p -> p.afterCreateNewData(e));
        }
        if (view instanceof ListView) {
            openList((ListView) view);
        }
        view.fire(p -> p.beforeBindData(e));
        view.fire(p -> p.afterBindData(e));
        return view;
    }

    private static void createTree(ListView view) {
        CreateTreeListViewEvent create = new CreateTreeListViewEvent(view);
        view.fire(AbstractListPlugin.class, p -> p.createTreeListView(create));
        AbstractTreeListView tree = create.getView();
        String treeClass = view.getMeta().raw.getString("treeListView");
        if (tree == null && treeClass != null) {
            tree = newTreeListView(treeClass, view);
        }
        if (tree == null) {
            tree = new TreeListView();
        }
        if (tree.getRoot() == null) {
            tree.setRoot(new TreeNode(null, "0", ""));
        }
        view.setTreeListView(tree);
    }

    private static void openList(ListView view) {
        FilterContainerInitArgs init = new FilterContainerInitArgs(view);
        view.fire(AbstractListPlugin.class, p -> p.filterContainerInit(init));
        // the filter panel shows its common columns as the plugins left them
        view.getControlState("filtercontainerap").put("columns", init.getCommonFilterColumns());
        mobFilterInit(view);
        if (!view.isTreeList()) {
            return;
        }
        view.getTreeListView().initialize(view, view.getControl("treeview"));
        view.fire(AbstractTreeListPlugin.class, p -> p.initializeTree(new EventObject(view)));
        view.fire(AbstractTreeListPlugin.class, p -> p.beforeBuildTreeNode(new BeforeBuildTreeNodeEvent(view)));
        TreeNode root = view.getTreeListView().getRoot();
        if (root != null && root.getIsOpened()) {
            // the open root shows its children: the tree list's plugins refresh it
            view.getTreeListView().getTreeModel().refreshNode(root.getId());
        }
    }

    /** A mobile list's filter panel is built: its columns are the list's common filter columns. */
    private static void mobFilterInit(ListView view) {
        kd.bos.form.events.MobFilterSortInitArgs mob = new kd.bos.form.events.MobFilterSortInitArgs(view,
                new FilterContainerInitArgs(view).getCommonFilterColumns());
        view.fire(kd.bos.list.plugin.AbstractMobListPlugin.class, p -> p.mobFilterSortInit(mob));
    }

    /** A tree part named by a tree list's metadata: made with no arguments, or with the entity, whether its rows are a tree, and a root. */
    private static AbstractTreeListView newTreeListView(String className, ListView view) {
        try {
            Class<?> type = Class.forName(className);
            for (Constructor<?> c : type.getConstructors()) {
                if (c.getParameterCount() == 0) {
                    return (AbstractTreeListView) c.newInstance();
                }
            }
            return (AbstractTreeListView) type.getConstructor(String.class, Boolean.class, TreeNode.class)
                    .newInstance(view.getBillFormId(), Boolean.TRUE, new TreeNode(null, "0", ""));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user types a text into a base data field: the rows its fuzzy F7 offers. */
    public static List<DynamicObject> fuzzyF7(ListShowParameter parameter, String text) {
        return F7.fuzzy(parameter, text);
    }

    /** The user sets a field's value; a locked field takes no input. */
    public static FormView setValue(FormView view, String key, Object value) {
        view.beginRequest();
        if (view.isEnable(key)) {
            view.getModel().setValue(key, value);
        }
        return view;
    }

    /** The user sets a value of an entry row's field, unless the field or its cell is locked. */
    public static FormView setValue(FormView view, String key, Object value, int row) {
        view.beginRequest();
        if (view.isEnable(key) && view.isEnable(key, row)) {
            view.getModel().setValue(key, value, row);
        }
        return view;
    }

    /** The user clicks a button: beforeClick, click, then the button's operation. */
    public static FormView click(FormView view, String key) {
        view.beginRequest();
        Control c = view.getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("表单" + view.getMeta().id + "上没有控件" + key);
        }
        BeforeClickEvent before = new BeforeClickEvent(c);
        for (ClickListener l : c.getClickListeners()) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return view;
        }
        for (ClickListener l : c.getClickListeners()) {
            l.click(new EventObject(c));
        }
        JSONObject spec = view.getMeta().listControls.get(key);
        if (view instanceof ListView && spec != null && spec.getBooleanValue("treeToolbar")) {
            // a button of a tree list's tree toolbar
            view.fire(AbstractTreeListPlugin.class, p -> p.treeToolbarClick(new EventObject(c)));
        }
        if (c instanceof Button && !((Button) c).getOperationKey().isEmpty()) {
            view.invokeOperation(((Button) c).getOperationKey());
        }
        clientCallBacks(view);
        return view;
    }

    /** The client calls back each name a plugin asked for, each as a request of its own. */
    private static void clientCallBacks(FormView view) {
        for (String name : view.takeClientCallBacks()) {
            view.beginRequest();
            view.fire(kd.bos.form.plugin.AbstractFormPlugin.class, p -> p.clientCallBack(new kd.bos.form.events.ClientCallBackEvent(view, name)));
        }
    }

    /** The user clicks a toolbar item: beforeItemClick, itemClick, then the item's operation. */
    public static FormView itemClick(FormView view, String itemKey) {
        view.beginRequest();
        String toolbarKey = "toolbarap";
        String operationKey = "";
        Map<String, JSONObject> specs = view instanceof ListView ? view.getMeta().listControls : view.getMeta().controls;
        for (Map.Entry<String, JSONObject> c : specs.entrySet()) {
            JSONObject items = c.getValue().getJSONObject("items");
            if (items != null && items.containsKey(itemKey)) {
                toolbarKey = c.getKey();
                operationKey = items.getString(itemKey);
            }
        }
        Toolbar bar = view.getControl(toolbarKey);
        List<ItemClickListener> listeners = new java.util.ArrayList<>();
        if (bar != null) {
            listeners.addAll(bar.getItemClickListeners());
        }
        if (view instanceof ListView) {
            // a list's own toolbar raises its items' clicks on the list plugins
            for (Object p : view.getPlugins()) {
                if (p instanceof AbstractListPlugin && !listeners.contains(p)) {
                    listeners.add((ItemClickListener) p);
                }
            }
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(bar, itemKey, operationKey);
        for (ItemClickListener l : listeners) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return view;
        }
        for (ItemClickListener l : listeners) {
            l.itemClick(new ItemClickEvent(bar, itemKey, operationKey));
        }
        if (operationKey != null && !operationKey.isEmpty()) {
            view.invokeOperation(operationKey);
        }
        return view;
    }

    /** The user invokes an operation of the form, as a button or item bound to it would. */
    public static OperationResult invoke(FormView view, String operationKey) {
        view.beginRequest();
        return view.invokeOperation(operationKey);
    }

    /** The user ticks rows of a list; the selection is read by the next request. */
    public static ListView select(ListView view, Object... pks) {
        view.select(pks);
        return view;
    }

    /** The rows a list shows now. */
    public static List<DynamicObject> rows(ListView view) {
        view.beginRequest();
        return view.listRows();
    }

    /** The user clicks a node of a tree list's tree. */
    public static ListView clickNode(ListView view, Object nodeId) {
        view.beginRequest();
        view.getTreeListView().getTreeModel().setCurrentNodeId(nodeId);
        TreeNodeEvent e = new TreeNodeEvent(view.getControl("treeview"), null, nodeId);
        TreeView tv = view.getControl("treeview");
        if (tv != null) {
            for (TreeNodeClickListener l : tv.getTreeNodeClickListeners()) {
                l.treeNodeClick(e);
            }
        }
        if (view.getTreeListView() instanceof TreeNodeClickListener) {
            ((TreeNodeClickListener) view.getTreeListView()).treeNodeClick(e);
        }
        view.fire(AbstractTreeListPlugin.class, p -> p.treeNodeClick(e));
        return view;
    }

    /** The user expands a node of a tree: the tree, and a tree list's plugins, are asked for its children. */
    public static FormView expandNode(FormView view, String treeKey, Object parentId, Object nodeId) {
        view.beginRequest();
        TreeView tv = view.getControl(treeKey);
        TreeNodeEvent e = new TreeNodeEvent(tv, parentId, nodeId);
        tv.queryTreeNodeChildren(parentId == null ? null : parentId.toString(), nodeId.toString());
        if (view instanceof ListView) {
            view.fire(kd.bos.form.control.events.TreeNodeQueryListener.class, p -> p.queryTreeNodeChildren(e));
        }
        return view;
    }

    /** The user types a text into a search box and presses Enter. */
    public static FormView search(FormView view, String key, String text) {
        view.beginRequest();
        kd.bos.form.control.Search search = view.getControl(key);
        com.alibaba.fastjson.JSONObject spec = view.getControlSpec(key);
        for (kd.bos.form.control.events.SearchEnterListener l : search.getEnterListeners()) {
            kd.bos.form.control.events.SearchEnterEvent e = new kd.bos.form.control.events.SearchEnterEvent(search, text);
            if (spec != null && spec.getJSONArray("fields") != null) {
                e.setFieldNames(spec.getJSONArray("fields").toJavaList(String.class));
            }
            l.search(e);
        }
        return view;
    }

    /** The user selects days (yyyy-MM-dd) on a work calendar control, picks a date type and clicks it. */
    public static FormView markDates(FormView view, String key, String dateType, String... dates) {
        view.getControlState(key).put("dateList", new java.util.ArrayList<>(java.util.Arrays.asList(dates)));
        view.getControlState(key).put("dateType", dateType);
        return click(view, key);
    }

    /**
     * Imports rows into an entity through its form, as the platform's import does: the form's
     * plugins get initImportData once (where they may cancel rows by index), then beforeImportData
     * for each row; a row no plugin cancels is put into the form's model, a reference given as
     * {"number": ...} naming the row of that number, the plugins' afterImportData completes it, and
     * it is saved (through the save operation where the entity has one). Returns each row's cancel
     * message or errors, or null where the row was saved.
     */
    public static List<String> importData(String formId, Map<String, Object> option, List<Map<String, Object>> rows) {
        FormView view = new FormView(new FormShowParameter(), Meta.get(formId));
        view.getFormShowParameter().setFormId(formId);
        view.beginRequest();
        kd.bos.entity.datamodel.events.InitImportDataEventArgs init =
                new kd.bos.entity.datamodel.events.InitImportDataEventArgs(view, option, rows);
        view.fire(kd.bos.form.plugin.AbstractFormPlugin.class, p -> p.initImportData(init));
        List<String> results = new java.util.ArrayList<>();
        String importPlugin = view.getMeta().raw.getString("importPlugin");
        if (importPlugin != null) {
            // the entity's import plugin saves the rows through the entity form
            return Imports.save(formId, importPlugin, rows);
        }
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            if (init.getCancelMessages().containsKey(i)) {
                // a row the plugins cancelled before the rows were handed out
                results.add(String.join("\n", init.getCancelMessages().get(i)));
                continue;
            }
            kd.bos.entity.datamodel.events.BeforeImportDataEventArgs e =
                    new kd.bos.entity.datamodel.events.BeforeImportDataEventArgs(view, row, option);
            view.fire(kd.bos.form.plugin.AbstractFormPlugin.class, p -> p.beforeImportData(e));
            if (e.isCancel()) {
                results.add(e.getCancelMessage());
                continue;
            }
            DynamicObject o = new DynamicObject(Types.of(formId));
            for (Map.Entry<String, Object> f : row.entrySet()) {
                Object v = f.getValue();
                if (!o.containsProperty(f.getKey())) {
                    // a mark a plugin left on the row, no field of the entity
                    continue;
                }
                if (v instanceof Map) {
                    String ref = view.getMeta().type(f.getKey()).substring("basedata:".length());
                    List<DynamicObject> found = Filters.filter(Store.loadAll(ref),
                            new kd.bos.orm.query.QFilter("number", "=", ((Map<?, ?>) v).get("number")));
                    v = found.isEmpty() ? null : found.get(0).getPkValue();
                    o.set(f.getKey() + "_id", v);
                } else {
                    o.set(f.getKey(), v);
                }
            }
            // the row in the form's model, where the plugins' afterImportData completes it
            ((kd.bos.mvc.bill.BillModel) view.getModel()).push(o);
            view.fire(kd.bos.form.plugin.AbstractFormPlugin.class,
                    p -> p.afterImportData(new kd.bos.entity.datamodel.events.ImportDataEventArgs(view, row)));
            o = view.getModel().getDataEntity(true);
            if (view.getMeta().operations.containsKey("save")) {
                // an entity with a save operation saves the row through it
                OperationResult r = Operations.execute(formId, "save", new DynamicObject[] {o}, kd.bos.dataentity.OperateOption.create());
                results.add(r.isSuccess() ? null : String.join("\n", r.getErrors()));
                continue;
            }
            Store.save(o);
            results.add(null);
        }
        return results;
    }

    /**
     * The user searches a list through its filter panel ("customfilter" for the common filter,
     * "schemefilter" for a filter scheme) with a condition: the panel is built again with the values
     * chosen (filterContainerInit), the list plugins check the search, then the list shows the rows
     * that pass it.
     */
    public static ListView filterSearch(ListView view, String filterKind, QFilter filter) {
        view.beginRequest();
        List<Map<String, List<Object>>> conditions = new ArrayList<>();
        List<QFilter> parts = new ArrayList<>();
        parts.add(filter);
        for (QFilter.QFilterNest n : filter.getNests(true)) {
            parts.add(n.getFilter());
        }
        kd.bos.filter.ControlFilters chosen = new kd.bos.filter.ControlFilters();
        Map<Map<String, List<Object>>, QFilter> partOf = new java.util.IdentityHashMap<>();
        for (QFilter f : parts) {
            Map<String, List<Object>> c = new HashMap<>();
            partOf.put(c, f);
            c.put("FieldName", Collections.singletonList(f.getProperty()));
            c.put("Compare", Collections.singletonList(f.getCP()));
            // the values chosen, as the panel sends them (numbers as text): those of an "in" list, else the one value
            List<Object> values = new ArrayList<>();
            for (Object v : f.getValue() instanceof java.util.Collection ? (java.util.Collection<?>) f.getValue() : Collections.singletonList(f.getValue())) {
                values.add(v instanceof Number ? String.valueOf(v) : v);
            }
            c.put("Value", values);
            conditions.add(c);
            chosen.setFilter(f.getProperty(), values);
        }
        view.setControlFilters(chosen);
        // the panel is built again with the values chosen, then searches
        FilterContainerInitArgs init = new FilterContainerInitArgs(view);
        view.fire(AbstractListPlugin.class, p -> p.filterContainerInit(init));
        view.getControlState("filtercontainerap").put("columns", init.getCommonFilterColumns());
        Map<String, List<Map<String, List<Object>>>> values = new HashMap<>();
        values.put(filterKind, conditions);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(view, values, new FilterModel(new FilterObject(filter)));
        view.fire(AbstractListPlugin.class, p -> p.filterContainerSearchClick(args));
        mobFilterInit(view);
        view.fire(kd.bos.list.plugin.AbstractMobListPlugin.class,
                p -> p.mobFilterSortSearchClick(new kd.bos.form.events.MobFilterSortSearchClickArgs(view, values)));
        // the list searches with the conditions the plugins left in the panel's values
        QFilter kept = null;
        for (Map<String, List<Object>> c : conditions) {
            QFilter f = partOf.get(c);
            if (f != null) {
                QFilter part = new QFilter(f.getProperty(), f.getCP(), f.getValue());
                kept = kept == null ? part : kept.and(part);
            }
        }
        view.setUserFilter(conditions.size() == parts.size() ? filter : kept);
        kd.bos.filter.FilterContainer panel = view.getControl("filtercontainerap");
        if (panel != null) {
            for (kd.bos.filter.SearchClickListener l : panel.getAfterSearchClickListeners()) {
                l.search(args.getSearchClickEvent());
            }
        }
        return view;
    }

    /** The user queries a report with the filter its form holds. */
    public static ReportView query(ReportView view) {
        view.beginRequest();
        view.query();
        return view;
    }

    /** The user clicks a hyperlink cell of a report list row. */
    public static ReportView hyperLinkClick(ReportView view, String listKey, String fieldName, int row) {
        view.beginRequest();
        ReportList list = view.getControl(listKey);
        HyperLinkClickEvent e = new HyperLinkClickEvent(list, fieldName, view.getReportRows().get(row));
        for (HyperLinkClickListener l : list.getHyperClickListeners()) {
            l.hyperLinkClick(e);
        }
        return view;
    }

    /**
     * The user opens the F7 of a reference field: the field's listeners get beforeF7Select, then,
     * unless one cancels, the referenced entity's list opens as a lookup child.
     */
    public static FormView f7(FormView view, String key) {
        view.beginRequest();
        kd.bos.form.field.BasedataEdit edit = view.getControl(key);
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(Meta.refEntity(view.getMeta().type(key)));
        p.setLookUp(true);
        kd.bos.form.field.events.BeforeF7SelectEvent e = new kd.bos.form.field.events.BeforeF7SelectEvent(edit,
                view.getModel().getProperty(key), p);
        p.getListFilterParameter().getQFilters().addAll(edit.getQFilters());
        for (kd.bos.form.field.events.BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
            l.beforeF7Select(e);
        }
        return e.isCancel() ? view : show(p, view);
    }

    /** The user ticks (or unticks) a node of a form's tree: the tree keeps the tick, then its listeners hear it. */
    public static FormView checkNode(FormView view, String treeKey, String nodeId, boolean checked) {
        view.beginRequest();
        kd.bos.form.control.TreeView tree = view.getControl(treeKey);
        tree.treeNodeCheck("", nodeId, checked);
        return view;
    }

    /** The rows a list control on a form shows. */
    public static List<DynamicObject> listRows(FormView view, String listKey) {
        view.beginRequest();
        return ((kd.bos.list.BillList) view.getControl(listKey)).rows();
    }

    /** The user ticks rows of a list control on a form (by primary key). */
    public static FormView selectList(FormView view, String listKey, Object... pks) {
        view.beginRequest();
        ((kd.bos.list.BillList) view.getControl(listKey)).select(pks);
        return view;
    }

    /** The user clicks a node of a form's tree: the node gets the focus, then the tree's listeners get the click. */
    public static FormView clickTreeNode(FormView view, String treeKey, String nodeId) {
        view.beginRequest();
        kd.bos.form.control.TreeView tree = view.getControl(treeKey);
        TreeNode node = null;
        for (TreeNode n : tree.getNodes().values()) {
            node = node == null ? n.getTreeNode(nodeId, 16) : node;
        }
        tree.focusNode(node);
        tree.selectNode(nodeId);
        tree.treeNodeClick(node.getParentid(), nodeId);
        return view;
    }

    /** The user ticks rows of an entry grid. */
    public static FormView selectRows(FormView view, String gridKey, int... rows) {
        view.getControlState(gridKey).put("selectedRows", rows);
        return view;
    }

    /** The user clicks a hyperlink cell of an entry grid row. */
    public static FormView hyperLinkClick(FormView view, String gridKey, String fieldName, int row) {
        view.beginRequest();
        kd.bos.form.control.EntryGrid grid = view.getControl(gridKey);
        HyperLinkClickEvent e = new HyperLinkClickEvent(grid, fieldName, row);
        for (HyperLinkClickListener l : grid.getHyperClickListeners()) {
            l.hyperLinkClick(e);
        }
        return view;
    }

    /** The user answers the confirm the form shows. */
    public static FormView answer(FormView view, MessageBoxResult result) {
        String callBackId = view.takeConfirmCallBackId();
        view.beginRequest();
        view.fire(p -> p.confirmCallBack(new MessageBoxClosedEvent(view, callBackId, result)));
        return view;
    }

    /** A client timer that the form asked for (addClientCallBack) comes due: its plugins' clientCallBack. */
    @SuppressWarnings("unchecked")
    public static FormView clientCallBack(FormView view, String name) {
        List<String> due = (List<String>) view.getControlState("").get("clientCallBacks");
        if (due != null) {
            due.remove(name);
        }
        view.beginRequest();
        view.fire(kd.bos.form.plugin.AbstractFormPlugin.class, p -> p.clientCallBack(new kd.bos.form.events.ClientCallBackEvent(view, name)));
        return view;
    }

    /** A progress bar's client timer ticks: its listeners' onProgress; the tick's progress is kept in the bar's state. */
    public static kd.bos.form.control.events.ProgressEvent progress(FormView view, String key) {
        view.beginRequest();
        kd.bos.form.control.ProgressBar bar = view.getControl(key);
        kd.bos.form.control.events.ProgressEvent e = new kd.bos.form.control.events.ProgressEvent(bar);
        for (kd.bos.form.control.events.ProgresssListener l : bar.getProgressListeners()) {
            l.onProgress(e);
        }
        view.getControlState(key).put("progress", e.getProgress());
        return e;
    }

    /** The user clicks a tab of a tab control: it becomes the current tab, then the control's listeners get tabSelected. */
    public static FormView selectTab(FormView view, String tabControlKey, String tabKey) {
        view.beginRequest();
        kd.bos.form.container.Tab tab = view.getControl(tabControlKey);
        tab.activeTab(tabKey);
        for (kd.bos.form.control.events.TabSelectListener l : tab.getTabSelectListeners()) {
            l.tabSelected(new kd.bos.form.control.events.TabSelectEvent(tab, tabKey));
        }
        return view;
    }

    /** The user closes a form. */
    public static FormView close(FormView view) {
        view.beginRequest();
        view.close();
        return view;
    }

    /** A form closed: its plugins' beforeClosed ran in its request; the parent's closedCallBack gets its return data. */
    public static void closed(FormView view) {
        view.fire(p -> p.pageRelease(new EventObject(view)));
        kd.bos.form.operate.MutexHelper.release(view.getPageId());
        FormView parent = (FormView) view.getParentView();
        if (parent != null && view.getFormShowParameter().getCloseCallBack() != null) {
            String actionId = view.getFormShowParameter().getCloseCallBack().getActionId();
            parent.beginRequest();
            ClosedCallBackEvent event = new ClosedCallBackEvent(parent, actionId, view.getReturnData());
            event.setView(view);
            parent.fire(p -> p.closedCallBack(event));
        }
    }

    /** The newest child form a form opened. */
    public static FormView lastChild(FormView view) {
        List<FormView> children = view.getChildren();
        return children.isEmpty() ? null : children.get(children.size() - 1);
    }
}
