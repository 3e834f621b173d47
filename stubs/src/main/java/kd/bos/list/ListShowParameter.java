// Stand-in for the host platform: what a list is opened with: the entity whose rows it lists, and whether it is a lookup.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect;
    private final List<String> custPlugins = new ArrayList<>();
    private boolean showTitle = true;
    private long useOrgId;
    private List<Long> useOrgIds = new ArrayList<>();
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean f7ClickByFilter;
    private final ListFilterParameter treeFilterParameter = new ListFilterParameter();

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setF7ClickByFilter(boolean f7ClickByFilter) {
        this.f7ClickByFilter = f7ClickByFilter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public List<String> getCustPlugins() {
        return custPlugins;
    }

    public ListFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    public long getUseOrgId() {
        return useOrgId;
    }

    public List<Long> getUseOrgIds() {
        return useOrgIds;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** The rows shown ticked when the list opens: kept as the custom parameter "selectedRows". */
    public void setSelectedRows(Object[] rows) {
        setCustomParam("selectedRows", java.util.Arrays.asList(rows));
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setUseOrgId(long useOrgId) {
        this.useOrgId = useOrgId;
    }
}
