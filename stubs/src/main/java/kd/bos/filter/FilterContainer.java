// Stand-in for the host platform: the filter panel of a list: the main orgs chosen in it.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {

    private List<Long> selectedMainOrgIds = new ArrayList<>();

    public void setSelectedMainOrgIds(List<Long> ids) {
        this.selectedMainOrgIds = ids;
    }
}
