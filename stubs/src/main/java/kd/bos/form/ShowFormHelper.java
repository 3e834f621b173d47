// Stand-in for the host platform: makes the show parameters of lists.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {

    private ShowFormHelper() {
    }

    public static ListShowParameter createShowListForm(String entity, boolean multiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        p.setFormId("bos_list");
        p.setLookUp(true);
        p.setMultiSelect(multiSelect);
        return p;
    }
}
