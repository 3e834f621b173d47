// Stand-in for the host platform: raised before an F7 of the filter panel opens.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private List<QFilter> qfilters = new ArrayList<>();
    private final java.util.Map<String, Object> customParams = new java.util.HashMap<>();
    private String refEntityId;
    /** The property the F7's chosen row is read by; no F7 of the stand-in reads it back. */
    private String refPropKey;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    /** A filter the F7 adds to its own. */
    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    /** The parameters the F7 is opened with. */
    public java.util.Map<String, Object> getCustomParams() {
        return customParams;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    /** The entity the F7 lists. */
    public String getRefEntityId() {
        return refEntityId;
    }

    public void setRefEntityId(String refEntityId) {
        this.refEntityId = refEntityId;
    }

    public void setRefPropKey(String refPropKey) {
        this.refPropKey = refPropKey;
    }

    public void setQfilters(List<QFilter> qfilters) {
        this.qfilters = qfilters;
    }
}
