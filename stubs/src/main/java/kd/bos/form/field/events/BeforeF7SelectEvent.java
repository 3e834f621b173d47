// Stand-in for the host platform: raised before an F7 opens: the field, the list it will show, cancel.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient IDataEntityProperty property;
    private final transient FormShowParameter formShowParameter;
    private boolean cancel;
    private int row;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
    }

    /** Narrows the F7's list by the filter. */
    public void addCustomQFilter(kd.bos.orm.query.QFilter filter) {
        ((kd.bos.list.ListShowParameter) formShowParameter).getListFilterParameter().getQFilters().add(filter);
    }

    /** The entry row whose field opens the F7. */
    public int getRow() {
        // Nothing sets it here, so it is always 0, unlike the platform's entry row.
        return row;
    }

    /** Narrows the F7's list by the filters. */
    public void setCustomQFilters(java.util.List<kd.bos.orm.query.QFilter> filters) {
        filters.forEach(this::addCustomQFilter);
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
