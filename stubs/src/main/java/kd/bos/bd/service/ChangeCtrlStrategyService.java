// Stand-in for the host platform: checks a change of the control strategy of base data rows: only
// the org that created a row may change its strategy.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.orm.query.QFilter;
import standin.Filters;
import standin.Store;

public class ChangeCtrlStrategyService {

    private final String entity;

    public ChangeCtrlStrategyService(String entity) {
        this.entity = entity;
    }

    /**
     * Changes the control strategy of the rows, where validate lets it: each row (for tree base data
     * with every row below it) is stored with the new strategy, which the next list or query sees.
     */
    public BaseDataResponse changeCtrlStrategy(Set<Long> ids, String ctrlStrategy, String appId, Long orgId, boolean async) {
        BaseDataResponse response = validate(ids, ctrlStrategy, appId, orgId);
        if (!response.isSuccess()) {
            return response;
        }
        for (DynamicObject o : new kd.bos.bd.validator.ChangeManageRightValidator(entity).getAllNodes(ids, orgId)) {
            o.set("ctrlstrategy", ctrlStrategy);
            Store.save(o);
        }
        return response;
    }

    /** Fails with the numbers of the rows the org did not create, one a line. */
    public BaseDataResponse validate(Set<Long> ids, String ctrlStrategy, String appId, Long orgId) {
        List<String> refused = new ArrayList<>();
        for (DynamicObject o : Filters.filter(Store.loadAll(entity), new QFilter("id", "in", new ArrayList<>(ids)))) {
            if (o.getLong("createorg") != orgId) {
                refused.add(o.getString("number"));
            }
        }
        BaseDataResponse response = new BaseDataResponse();
        if (!refused.isEmpty()) {
            response.setSuccess(false);
            response.setErrorMsg(String.join("\r\n", refused));
        }
        return response;
    }
}
