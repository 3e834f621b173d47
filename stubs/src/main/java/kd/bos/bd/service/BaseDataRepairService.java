// Stand-in for the host platform: repairs the base data use ranges of orgs added to or moved in an
// org view; the stand-in records each handed org in t_bd_repairorg, where a later query sees it.
package kd.bos.bd.service;

import java.util.List;

import standin.Store;

public class BaseDataRepairService {

    public void orgSaveHandler(List<Long> orgIds) {
        Store.execute("create table if not exists t_bd_repairorg (forgid bigint)");
        for (Long orgId : orgIds) {
            Store.execute("insert into t_bd_repairorg (forgid) values (?)", orgId);
        }
    }
}
