// Stand-in for the host platform: assigns an org's base data rows to other orgs (the assignment and use-range records).
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class AssignService {

    private final String entity;

    public AssignService(String entity) {
        this.entity = entity;
    }

    public AssignService(String entity, boolean async) {
        this.entity = entity;
    }

    /** Assigns the rows to the orgs (whatever the option); the refusals by data id and org are the response's result. */
    public BaseDataResponse assign(Long useOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds, boolean option) {
        Map<Long, Map<Long, String>> refused = BaseDataServiceHelper.batchAssignWithDetail(entity, useOrgId, new ArrayList<>(dataIds), new ArrayList<>(orgIds));
        BaseDataResponse response = new BaseDataResponse();
        response.setSuccess(true);
        response.getResult().putAll(refused);
        return response;
    }
}
