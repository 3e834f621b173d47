// Stand-in for the host platform: the view of an open list of an entity's rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import standin.Meta;

public abstract class AbstractListView extends FormView implements IListView {

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private QFilter userFilter;
    private kd.bos.filter.ControlFilters controlFilters;
    private List<Long> selectedMainOrgIds = new ArrayList<>();

    protected AbstractListView(ListShowParameter parameter, Meta entityMeta) {
        super(parameter, entityMeta, listType(parameter.getFormId()));
    }

    /** The model of the list form itself (its own fields, such as a tree list's "include children"), where it has metadata. */
    private static MainEntityType listType(String formId) {
        MainEntityType t = formId == null ? null : standin.Types.of(formId);
        return t != null ? t : new MainEntityType(formId);
    }

    @Override
    protected Map<String, JSONObject> controlSpecs() {
        Meta form = listForm();
        if (form != null && !form.listControls.isEmpty()) {
            Map<String, JSONObject> specs = new java.util.HashMap<>(meta.listControls);
            specs.putAll(form.listControls);
            return specs;
        }
        return meta.listControls;
    }

    /** A list form of its own (such as an org F7 list) whose metadata lists its plugins; else null. */
    private Meta listForm() {
        String formId = parameter.getFormId();
        Meta form = formId == null || formId.equals(meta.id) ? null : Meta.get(formId);
        return form == null || form.listPlugins.isEmpty() ? null : form;
    }

    /** The mobile list form: its plugins are the entity's "mobListPlugins" (or those of the metadata it inherits). */
    public static final String MOBILE_LIST = "bos_moblist";

    @Override
    protected List<String> pluginNames() {
        List<String> names = new ArrayList<>(meta.listPlugins);
        if (MOBILE_LIST.equals(parameter.getFormId())) {
            names.clear();
            com.alibaba.fastjson.JSONArray mob = null;
            for (Meta m = meta; mob == null && m != null; m = m.parent == null ? null : Meta.get(m.parent)) {
                mob = m.raw.getJSONArray("mobListPlugins");
            }
            if (mob != null) {
                names.addAll(mob.toJavaList(String.class));
            }
        }
        if (listForm() != null) {
            // the list form's own plugins serve it
            names = new ArrayList<>(listForm().listPlugins);
        }
        names.addAll(((ListShowParameter) parameter).getCustPlugins());
        return names;
    }

    @Override
    protected String defaultControlType(String key) {
        switch (key) {
            case "billlistap":
                return "BillList";
            case "gridview":
                return "ListGridView";
            case "toolbarap":
                return "Toolbar";
            default:
                return null;
        }
    }

    /** The list's own toolbar hands its item clicks to every list plugin, as the platform's list does. */
    @Override
    public void beginRequest() {
        super.beginRequest();
        Object bar = getControl("toolbarap");
        if (bar instanceof Toolbar) {
            for (Object p : getPlugins()) {
                if (p instanceof AbstractListPlugin && !((Toolbar) bar).getItemClickListeners().contains(p)) {
                    ((Toolbar) bar).addItemClickListener((AbstractListPlugin) p);
                }
            }
        }
    }

    /** The condition the user searched with through the filter panel. */
    public void setUserFilter(QFilter userFilter) {
        this.userFilter = userFilter;
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    public String getEntityTypeId() {
        return getBillFormId();
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    /** The values chosen in the filter panel, by field; null until the user searched. */
    @Override
    public kd.bos.filter.ControlFilters getControlFilters() {
        return controlFilters;
    }

    public void setControlFilters(kd.bos.filter.ControlFilters controlFilters) {
        this.controlFilters = controlFilters;
    }

    /** The main orgs the list shows rows of. */
    public void setSelectedMainOrgIds(List<Long> ids) {
        this.selectedMainOrgIds = ids;
    }

    /** The conditions shown pinned above the list: kept as the state of "filtercontainerap". */
    public void setPinnedCondition(kd.bos.filter.PinnedConditionCollection conditions) {
        getControlState("filtercontainerap").put("pinned", conditions);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The filters of the rows listed: the list plugins' setFilter, then the tree's node filter. */
    public List<QFilter> listFilters() {
        List<QFilter> filters = new ArrayList<>();
        if (userFilter != null) {
            filters.add(userFilter);
        }
        Object grid = getControl("billlistap");
        SetFilterEvent e = new SetFilterEvent(grid != null ? grid : this, filters);
        fire(AbstractListPlugin.class, p -> p.setFilter(e));
        filters = new ArrayList<>(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        if (e.getMainOrgQFilter() != null) {
            filters.add(e.getMainOrgQFilter());
        }
        filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        if (((ListShowParameter) parameter).isLookUp()) {
            filters.addAll(standin.F7.filters((ListShowParameter) parameter, this,
                    kd.bos.form.field.events.BasedataControllerSourceEnum.LIST));
        }
        return filters;
    }

    /** The entity's rows that pass the list's filters. */
    public List<DynamicObject> listRows() {
        return standin.Filters.filter(standin.Store.loadAll(getBillFormId()), listFilters().toArray(new QFilter[0]));
    }

    /** Selects rows by primary key, as the user ticks them in the grid. */
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            DynamicObject o = standin.Store.loadById(getBillFormId(), pk);
            if (o != null && o.containsProperty("name")) {
                row.setName(o.getString("name"));
            }
            if (o != null && o.containsProperty("number")) {
                row.setNumber(o.getString("number"));
            }
            selectedRows.add(row);
        }
    }
    /** A plain list has no tree part. */
    public kd.bos.list.AbstractTreeListView getTreeListView() {
        return null;
    }
}
