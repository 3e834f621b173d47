// Stand-in for the host platform: the base data service answering from the store's assignment
// records (<table>UseReg).
package kd.bos.basedata.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.servicehelper.basedata.UseTables;
import standin.Store;

public class BaseDataServiceImpl {

    /** The orgs that each row the org assigned is assigned to; rows assigned to none are left out. */
    public AssignQueryResponse assignQueryByData(List<Long> dataIds, String entity, Long orgId, String appId) {
        AssignQueryResponse response = new AssignQueryResponse();
        String table = UseTables.ensure(entity);
        for (Long dataId : dataIds) {
            List<Long> orgs = new ArrayList<>();
            for (Map<String, Object> r : Store.query("select fuseorgid from " + table + "UseReg where fdataid = ? and fcreateorgid = ?", dataId, orgId)) {
                orgs.add(((Number) r.get("fuseorgid")).longValue());
            }
            if (!orgs.isEmpty()) {
                response.getData().put(dataId, orgs);
            }
        }
        return response;
    }
}
