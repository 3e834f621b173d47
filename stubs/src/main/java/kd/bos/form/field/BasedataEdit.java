// Stand-in for the host platform: the edit control of a reference field; its filter is kept in the view for its F7.
package kd.bos.form.field;

import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {

    private final java.util.List<kd.bos.form.field.events.BeforeF7SelectListener> f7Listeners = new java.util.ArrayList<>();

    /** The stand-in shows a reference by its own name, so nothing asks these listeners. */
    public void addBasedataEditListener(kd.bos.form.field.events.BasedataEditListener listener) {
    }

    public void addBeforeF7SelectListener(kd.bos.form.field.events.BeforeF7SelectListener listener) {
        getBeforeF7SelectListeners().add(listener);
    }

    /** The listeners of this request's plugins (a control lives for one request). */
    public java.util.List<kd.bos.form.field.events.BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return f7Listeners;
    }

    /** The filter of the text searched in the field ("searchfilter" in the control's state). */
    public QFilter getSearchFilter() {
        return (QFilter) ((FormView) getView()).getControlState(getKey()).get("searchfilter");
    }

    /** The field's property in the view's model. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return getModel().getDataEntityType().findProperty(getKey());
    }

    /** The field's caption, kept in the control's metadata. */
    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        ((FormView) getView()).getControlMetadata(getKey()).put("caption", caption.getLocaleValue());
    }

    public void setQFilter(QFilter filter) {
        ((FormView) getView()).getControlState(getKey()).put("qfilter", filter);
    }

    public void setQFilters(java.util.List<QFilter> filters) {
        ((FormView) getView()).getControlState(getKey()).put("qfilters", filters);
    }

    /** The filters set on the field (setQFilter, setQFilters), which its F7 lists through. */
    @SuppressWarnings("unchecked")
    public java.util.List<QFilter> getQFilters() {
        java.util.Map<String, Object> state = ((FormView) getView()).getControlState(getKey());
        java.util.List<QFilter> filters = new java.util.ArrayList<>();
        if (state.get("qfilter") != null) {
            filters.add((QFilter) state.get("qfilter"));
        }
        if (state.get("qfilters") != null) {
            filters.addAll((java.util.List<QFilter>) state.get("qfilters"));
        }
        return filters;
    }
}
