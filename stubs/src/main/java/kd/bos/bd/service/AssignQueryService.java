// Stand-in for the host platform: the rows of an entity assigned to an org.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.Meta;
import standin.Store;

public class AssignQueryService {

    private final String entity;

    public AssignQueryService(String entity) {
        this.entity = entity;
    }

    public List<Long> getAssignTypeDataList(String entity, Long orgId) {
        String table = Meta.get(this.entity).table;
        Store.execute("create table if not exists " + table + "UseReg (fdataid bigint, fuseorgid bigint, fcreateorgid bigint, fisassign char(1) default '0')");
        List<Long> ids = new ArrayList<>();
        for (Map<String, Object> r : Store.query("select fdataid from " + table + "UseReg where fuseorgid = ? and fisassign = '1'", orgId)) {
            ids.add(((Number) r.get("fdataid")).longValue());
        }
        return ids;
    }
}
