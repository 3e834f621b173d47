// Stand-in for the host platform: the orgs holding their own copies (personalised rows) of a row's
// master, other than a given org.
package kd.bos.bd.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataCustomService {

    private final String entity;

    public BaseDataCustomService(String entity) {
        this.entity = entity;
    }

    /** Org id to org name of each other org that holds a copy of the row. */
    public Map<Long, String> getCustomOrgInfo(DynamicObject data, Long orgId) {
        String masterProp = BaseDataServiceHelper.getMasterIdPropName(entity);
        long master = AbstractBaseDataService.getLongPropertyFromDynamicObject(data, masterProp);
        Map<Long, String> orgs = new LinkedHashMap<>();
        for (DynamicObject o : BaseDataCommonService.rows(entity)) {
            boolean copy = master != 0L && o.getLong(masterProp) == master && !Long.valueOf(master).equals(o.getPkValue());
            long createOrg = o.getLong("createorg");
            if (copy && createOrg != orgId) {
                DynamicObject org = o.getDynamicObject("createorg");
                orgs.put(createOrg, org == null ? "" : org.getString("name"));
            }
        }
        return orgs;
    }
}
