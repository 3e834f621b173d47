// Stand-in for the host platform: the checks a base data list makes before assign, cancel-assign
// and assign query: the user's function permission for the operation at the org, then the
// selected rows (whose control strategy the assign query then uses).
package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public abstract class AbstractBaseDataPreValidator {

    protected IFormView view;
    protected String entity;
    protected String type;
    protected String numberField = "number";
    private String assignQueryCtrlStrategy;

    public void init(IFormView view, String entity, String type) {
        this.view = view;
        this.entity = entity;
        this.type = type;
        this.numberField = BaseDataCommonService.isOtherMasterIdType(entity) ? "masterid.number" : "number";
    }

    public IFormView getView() {
        return view;
    }

    /** The name of the operation in messages. */
    protected abstract String generateOpMsg();

    protected abstract String getPermItemId();

    protected abstract boolean permValidate(String appId, Long orgId);

    /** Whether the user holds the operation's function permission at the org; else says so. */
    public boolean assignPermValidate(String appId, Long orgId) {
        long userId = RequestContext.get().getCurrUserId();
        if (1 == PermissionServiceHelper.checkPermission(userId, orgId, appId, entity, getPermItemId())) {
            return true;
        }
        String caption = FormMetadataCache.getFormConfig(entity).getCaption().getLocaleValue();
        view.showErrorNotification(String.format("您没有“%1$s”的“%2$s”操作的功能权限。", caption, generateOpMsg()));
        return false;
    }

    /** The control strategy of the rows last checked. */
    public String getAssignQueryCtrlStrategy() {
        return assignQueryCtrlStrategy;
    }

    protected DynamicObjectCollection getDataCollectionByDataIds(List<Long> dataIds, java.util.Collection<String> fields) {
        Set<String> select = new LinkedHashSet<>(getSelectFields());
        select.addAll(fields);
        return QueryServiceHelper.query(entity, String.join(",", select), new QFilter[] {new QFilter("id", "in", new ArrayList<>(dataIds))});
    }

    protected Set<String> getSelectFields() {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        fields.add(numberField);
        fields.add("createorg");
        fields.add("ctrlstrategy");
        return fields;
    }

    /** Records the rows' control strategy; the rows themselves pass. */
    public boolean otherBusinessValidate(Long currentOrgId, DynamicObjectCollection collection, List<Long> dataIds) {
        for (DynamicObject row : collection) {
            assignQueryCtrlStrategy = row.getString("ctrlstrategy");
        }
        return true;
    }

    /** The permission check, then the rows' checks. */
    public boolean validateDataWithSpecificOpType(String appId, Long currentOrgId, List<Long> dataIds) {
        if (!permValidate(appId, currentOrgId)) {
            return false;
        }
        return otherBusinessValidate(currentOrgId, getDataCollectionByDataIds(dataIds, getSelectFields()), dataIds);
    }
}
