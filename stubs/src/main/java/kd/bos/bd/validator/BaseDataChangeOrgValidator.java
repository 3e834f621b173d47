// Stand-in for the host platform: checks a transfer of the management of base data rows: only
// rows the org created may be transferred; the others are named in an error shown on the view.
package kd.bos.bd.validator;

import java.util.ArrayList;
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
        DynamicObject org = Store.loadById("bos_org", orgId);
        List<String> errors = new ArrayList<>();
        for (Long id : ids) {
            DynamicObject o = Store.loadById(entity, id);
            if (o == null || o.getLong("createorg") != orgId) {
                errors.add(String.format("编码“%1$s”：组织“%2$s”不是资料的创建组织，不能管理权转让。",
                    o == null ? id : o.getString("number"), org == null ? orgId : org.getString("name")));
            }
        }
        if (!errors.isEmpty()) {
            view.showErrorNotification(String.join("\r\n", errors));
        }
        return errors.isEmpty();
    }
}
