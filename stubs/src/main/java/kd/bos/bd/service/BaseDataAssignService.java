// Stand-in for the host platform: cancels assignments of base data rows (row id to org ids).
package kd.bos.bd.service;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataAssignService {

    private final String entity;
    private Long opOrgId;
    private String appId;

    public BaseDataAssignService(String entity) {
        this.entity = entity;
    }

    public void cancelAssign(Map<Long, Set<Long>> cancelData) {
        for (Map.Entry<Long, Set<Long>> e : cancelData.entrySet()) {
            BaseDataServiceHelper.cancelAssign(entity, Collections.singleton(e.getKey()), e.getValue());
        }
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setOpOrgId(Long opOrgId) {
        this.opOrgId = opOrgId;
    }
}
