// Stand-in for the host platform: data rules of the signed-in user: none are set, so no rule filter.
package kd.bos.permission.api;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface PermissionService {

    default QFilter getDataRuleWithoutDim(long userId, String appId, String entity, String permItem, List<Long> orgIds) {
        return null;
    }

    default QFilter getDataRuleWithoutDim(long userId, String appId, String entity, String permItem, List<Long> orgIds, java.util.Map<String, Object> customParam) {
        return getDataRuleWithoutDim(userId, appId, entity, permItem, orgIds);
    }
}
