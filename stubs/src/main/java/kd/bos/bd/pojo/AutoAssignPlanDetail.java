// Stand-in for the host platform: one detail row of an auto-assign plan (bd_autoassign's plandetail).
package kd.bos.bd.pojo;

public class AutoAssignPlanDetail {

    private final long id;
    private final long planId;
    private final long assignOrgId;

    public AutoAssignPlanDetail(long id, long planId, long assignOrgId) {
        this.id = id;
        this.planId = planId;
        this.assignOrgId = assignOrgId;
    }

    public long getId() {
        return id;
    }

    public Long getAssignOrgId() {
        return assignOrgId;
    }
}
