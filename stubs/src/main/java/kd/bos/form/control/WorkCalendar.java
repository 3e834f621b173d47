// Stand-in for the host platform: the work calendar control. Its year and day data, and the days the user
// selected with the date type to mark them, are kept in the view's control state.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mvc.form.FormView;

public class WorkCalendar extends Control {

    private Map<String, Object> state() {
        return ((FormView) getView()).getControlState(getKey());
    }

    @SuppressWarnings("unchecked")
    public List<String> getDateList() {
        return (List<String>) state().get("dateList");
    }

    public String getDateType() {
        return (String) state().get("dateType");
    }

    public void setYear(int year) {
        state().put("year", year);
    }

    public void setWorkDataList(List<Map<String, String>> workDataList) {
        state().put("workDataList", workDataList);
    }

    /** Shows the year with the data given: date to date type. */
    @SuppressWarnings("unchecked")
    public void setData() {
        Map<String, String> data = new LinkedHashMap<>();
        Object list = state().get("workDataList");
        if (list != null) {
            for (Map<String, String> day : (List<Map<String, String>>) list) {
                data.put(day.get("workDate"), day.get("dateType"));
            }
        }
        state().put("data", data);
        state().remove("workDataList");
    }

    /** Shows the marked days with their new date type. */
    @SuppressWarnings("unchecked")
    public void setDateTypeCallBack(List<String> dateList, String dateType) {
        Map<String, String> data = (Map<String, String>) state().computeIfAbsent("data", k -> new LinkedHashMap<String, String>());
        for (String d : new ArrayList<>(dateList)) {
            data.put(d, dateType);
        }
    }
}
