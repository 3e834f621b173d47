// Stand-in for the host platform: checks a transfer of the management of base data rows: only
// rows the org created may be transferred.
package kd.bos.bd.validator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import standin.Store;

public class BaseDataChangeOrgValidator {

    private final IFormView view;

    public BaseDataChangeOrgValidator(IFormView view) {
        this.view = view;
    }

    public boolean validate(List<Long> ids, long orgId) {
        String entity = ((IListView) view).getBillFormId();
        for (Long id : ids) {
            DynamicObject o = Store.loadById(entity, id);
            if (o == null || o.getLong("createorg") != orgId) {
                return false;
            }
        }
        return true;
    }
}
