// Stand-in for the host platform: one base data control log to be written: the app, the entity
// operated on, the operation, the org and the description.
package kd.bos.basedata.common;

public class BaseDataCtrlLog {

    private final String appNumber;
    private final String entityNumber;
    private final String operate;
    private final Long orgId;
    private final String description;

    public BaseDataCtrlLog(String appNumber, String entityNumber, String operate, Long orgId, String description) {
        this.appNumber = appNumber;
        this.entityNumber = entityNumber;
        this.operate = operate;
        this.orgId = orgId;
        this.description = description;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public String getDescription() {
        return description;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getOperate() {
        return operate;
    }

    public Long getOrgId() {
        return orgId;
    }
}
