// Stand-in for the host platform: cross-tenant personalisation; the stand-in has one tenant, so
// no other tenant holds the rows and there is nothing to personalise.
package kd.bos.bd.ctsy.service;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.BaseDataResponse;

public class CtsyIndividualizeService {

    public CtsyIndividualizeService(String entity, Long orgId) {
    }

    public void ctsyIndividualize(Set<Long> dataIds) {
        // no other tenant holds these rows
    }

    public BaseDataResponse handleIndividualizeBeforeSave(DynamicObject data) {
        return new BaseDataResponse();
    }
}
