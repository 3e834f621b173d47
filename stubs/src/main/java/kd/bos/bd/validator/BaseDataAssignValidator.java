// Stand-in for the host platform: checks before assigning rows: each row must be one the assigning org may use.
package kd.bos.bd.validator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataAssignValidator {

    private final String entity;
    private final Long useOrgId;
    private final Set<Long> dataIds;
    private final Set<Long> orgIds;

    public BaseDataAssignValidator(String entity, Long useOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds) {
        this.entity = entity;
        this.useOrgId = useOrgId;
        this.dataIds = dataIds;
        this.orgIds = orgIds;
    }

    /** Refuses the rows the assigning org may not use, for every target org. */
    public BaseDataResponse assignValidate() {
        BaseDataResponse response = new BaseDataResponse();
        List<?> usable = (List<?>) BaseDataServiceHelper.getBaseDataFilter(entity, useOrgId).getValue();
        for (Long dataId : dataIds) {
            if (!usable.contains(dataId)) {
                Map<Long, String> byOrg = new HashMap<>();
                orgIds.forEach(o -> byOrg.put(o, "分配组织不能使用该数据。"));
                response.getResult().put(dataId, byOrg);
                response.setSuccess(false);
            }
        }
        return response;
    }
}
