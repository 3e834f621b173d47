// Stand-in for the host platform: a column of the filter panel's common filters, with its choices.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {

    private List<ComboItem> comboItems = new ArrayList<>();

    public CommonFilterColumn() {
        super(null);
    }

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    /** The choices the column offers. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

}
