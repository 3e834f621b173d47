// Stand-in for the host platform: the filter panel of a list: the main orgs chosen in it, and who is told of its searches and F7s.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {

    private List<Long> selectedMainOrgIds = new ArrayList<>();

    private final List<SearchClickListener> afterSearchClickListeners = new ArrayList<>();
    private final List<kd.bos.form.field.events.BeforeFilterF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    /** Told after each search of the panel. */
    public void addAfterSearchClickListener(SearchClickListener listener) {
        afterSearchClickListeners.add(listener);
    }

    public void addBeforeF7SelectListener(kd.bos.form.field.events.BeforeFilterF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<SearchClickListener> getAfterSearchClickListeners() {
        return afterSearchClickListeners;
    }

    public List<kd.bos.form.field.events.BeforeFilterF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    public void setSelectedMainOrgIds(List<Long> ids) {
        this.selectedMainOrgIds = ids;
    }

    public void setTitle(kd.bos.dataentity.entity.LocaleString title) {
        ((kd.bos.mvc.form.FormView) getView()).getControlState(getKey()).put("title", title == null ? null : title.getLocaleValue());
    }
}
