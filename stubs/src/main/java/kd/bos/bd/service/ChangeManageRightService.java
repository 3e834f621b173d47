// Stand-in for the host platform: transfers the management of base data rows: each row's create
// org becomes the target org, and the target org uses it.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.UseTables;
import standin.Filters;
import standin.Store;

public class ChangeManageRightService {

    public BaseDataResponse changeManageRight(String entity, Long orgId, String appId, Set<Long> ids, Long targetOrgId, boolean async) {
        String table = UseTables.ensure(entity);
        for (DynamicObject o : Filters.filter(Store.loadAll(entity), new QFilter("id", "in", new ArrayList<>(ids)))) {
            o.set("createorg_id", targetOrgId);
            Store.save(o);
            if (Store.query("select fdataid from " + table + "_U where fdataid = ? and fuseorgid = ?", o.getPkValue(), targetOrgId).isEmpty()) {
                Store.execute("insert into " + table + "_U (fdataid, fuseorgid) values (?, ?)", o.getPkValue(), targetOrgId);
            }
        }
        return new BaseDataResponse();
    }
}
