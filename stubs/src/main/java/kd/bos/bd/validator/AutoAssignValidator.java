// Stand-in for the host platform: whether plans would assign more rows than one run may: the entity's rows
// times the plans' details, against a maximum.
package kd.bos.bd.validator;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.bd.pojo.AutoAssignPlanDetail;
import kd.bos.bd.service.AutoAssignService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;

public class AutoAssignValidator {

    private static final int MAX_ASSIGN_NUM = 1000000;

    public boolean isAssignDataBeyondMaxNum(String entityId, Long planId) {
        return isAssignDataBeyondMaxNum(entityId, Collections.singletonList(planId));
    }

    public boolean isAssignDataBeyondMaxNum(String entityId, List<Long> planIds) {
        Map<Long, List<AutoAssignPlanDetail>> details = new AutoAssignService().getPlanDetailMap(planIds);
        long detailCount = details.values().stream().mapToLong(List::size).sum();
        long rows = QueryServiceHelper.query(entityId, "id", null).size();
        return rows * detailCount > MAX_ASSIGN_NUM;
    }

    public static String getErrorMsgOfBeyondMaxAssignNum() {
        return String.format(ResManager.loadKDString("分配数据量超过%s，请调整方案。", "AutoAssignValidator_0", "bos-bd-business"), MAX_ASSIGN_NUM);
    }
}
