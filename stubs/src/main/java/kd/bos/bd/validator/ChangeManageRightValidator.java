// Stand-in for the host platform: the rows a transfer of management takes along: the rows and, for
// tree base data, every row below them.
package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.orm.query.QFilter;
import standin.Filters;
import standin.Store;

public class ChangeManageRightValidator {

    private final String entity;

    public ChangeManageRightValidator(String entity) {
        this.entity = entity;
    }

    public List<DynamicObject> getAllNodes(Set<Long> ids, Long useOrgId) {
        List<DynamicObject> rows = Filters.filter(Store.loadAll(entity), new QFilter("id", "in", new ArrayList<>(ids)));
        List<DynamicObject> all = new ArrayList<>(rows);
        if (BaseDataCommonService.isTreeType(entity)) {
            String dlm = BaseDataCommonService.getLongNumberDLM(entity);
            for (DynamicObject row : rows) {
                for (DynamicObject o : Filters.filter(Store.loadAll(entity), new QFilter("longnumber", "like", row.getString("longnumber") + dlm + "%"))) {
                    if (!ids.contains((Long) o.getPkValue())) {
                        all.add(o);
                    }
                }
            }
        }
        return all;
    }

    /**
     * Checks a transfer before it runs: only the rows the org created may go to another org; the
     * others are taken out of the ids, with their error by id and org in the result.
     */
    public BaseDataResponse validateBeforeChangeManage(Long useOrgId, String appId, List<Long> ids, Long targetOrgId) {
        BaseDataResponse response = new BaseDataResponse();
        for (DynamicObject o : Filters.filter(Store.loadAll(entity), new QFilter("id", "in", new ArrayList<>(ids)))) {
            if (o.getLong("createorg") != useOrgId || useOrgId.equals(targetOrgId)) {
                ids.remove(o.getPkValue());
                java.util.Map<Long, String> errors = new java.util.HashMap<>();
                errors.put(useOrgId, o.getString("number") + "：只能转让本组织创建的数据。");
                response.getResult().put((Long) o.getPkValue(), errors);
            }
        }
        return response;
    }
}
