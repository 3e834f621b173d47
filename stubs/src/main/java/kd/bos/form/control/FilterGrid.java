// Stand-in for the host platform: a filter grid: the conditions the user set on an entity's fields, kept in the
// view.
package kd.bos.form.control;

import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.mvc.form.FormView;

public class FilterGrid extends Control {

    /** Shows a condition; anything else (an empty list) clears the grid. */
    public void SetValue(Object value) {
        state().put("filterCondition", value instanceof FilterCondition ? value : new FilterCondition());
    }

    public void setEntityNumber(String entityNumber) {
        state().put("entityNumber", entityNumber);
    }

    public FilterGridState getFilterGridState() {
        Object condition = state().get("filterCondition");
        return new FilterGridState(condition instanceof FilterCondition ? (FilterCondition) condition : new FilterCondition());
    }

    private Map<String, Object> state() {
        return ((FormView) getView()).getControlState(getKey());
    }

    /** The grid's state: the condition it shows. */
    public static class FilterGridState {

        private final FilterCondition filterCondition;

        public FilterGridState(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
