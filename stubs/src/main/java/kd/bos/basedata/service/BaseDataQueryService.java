// Stand-in for the host platform: the base data rows an org may use, read from the store.
package kd.bos.basedata.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataQueryService {

    public List<Long> getBaseDataIdsFromDb(String entity, Long orgId, String appId) {
        List<Long> ids = new ArrayList<>();
        for (Object id : (List<?>) BaseDataServiceHelper.getBaseDataFilter(entity, orgId).getValue()) {
            ids.add(((Number) id).longValue());
        }
        return ids;
    }
}
