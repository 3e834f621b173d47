// Stand-in for the host platform: reads auto-assign plans (bd_autoassign) and their details from the store.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bd.pojo.AutoAssignPlanDetail;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AutoAssignService {

    /** The stored details of the plans, by plan id; a plan without stored details has no key. */
    public Map<Long, List<AutoAssignPlanDetail>> getPlanDetailMap(List<Long> planIds) {
        Map<Long, List<AutoAssignPlanDetail>> map = new LinkedHashMap<>();
        if (planIds == null || planIds.isEmpty() || planIds.get(0) == null) {
            return map;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_autoassign", "id,plandetail.id,plandetail.assignOrgId",
                new QFilter[] {new QFilter("id", "in", planIds)});
        for (DynamicObject row : rows) {
            long detailId = row.getLong("plandetail.id");
            if (detailId != 0L) {
                map.computeIfAbsent(row.getLong("id"), k -> new ArrayList<>())
                        .add(new AutoAssignPlanDetail(detailId, row.getLong("id"), row.getLong("plandetail.assignOrgId")));
            }
        }
        return map;
    }

    /** The plans of the ids, with their enable flag. */
    public DynamicObjectCollection getAutoAssignPlanById(List<Long> planIds) {
        return QueryServiceHelper.query("bd_autoassign", "id,number,enable", new QFilter[] {new QFilter("id", "in", planIds)});
    }

    /** Those of the orgs that are control units of the view. */
    public List<Long> getCuOrgIds(long viewId, List<Long> orgIds) {
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_org_structure", "org",
                new QFilter[] {new QFilter("view", "=", viewId), new QFilter("org", "in", orgIds), new QFilter("isctrlunit", "=", Boolean.TRUE)});
        List<Long> ids = new ArrayList<>();
        rows.forEach(r -> ids.add(r.getLong("org")));
        return ids;
    }
}
