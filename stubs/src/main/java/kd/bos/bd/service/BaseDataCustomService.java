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

    /** Row id to the orgs (of the given ones) that hold their own copy of the row. */
    public static Map<Long, java.util.List<Long>> getCustomOrgDataInfo(String entity, java.util.Collection<Long> orgIds, java.util.List<Long> dataIds, Long useOrgId) {
        String masterProp = BaseDataServiceHelper.getMasterIdPropName(entity);
        Map<Long, java.util.List<Long>> out = new LinkedHashMap<>();
        for (DynamicObject o : BaseDataCommonService.rows(entity)) {
            long master = AbstractBaseDataService.getLongPropertyFromDynamicObject(o, masterProp);
            long createOrg = o.getLong("createorg");
            if (dataIds.contains(master) && !Long.valueOf(master).equals(o.getPkValue()) && orgIds.contains(createOrg)) {
                out.computeIfAbsent(master, k -> new java.util.ArrayList<>()).add(createOrg);
            }
        }
        return out;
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
