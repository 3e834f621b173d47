// Stand-in for the host platform: repairs the base data use ranges of orgs added to or moved in an
// org view; the stand-in records each handed org in t_bd_repairorg, where a later query sees it.
package kd.bos.bd.service;

import java.util.List;

import standin.Store;

public class BaseDataRepairService {

    /** Use-range rows of the entity recorded more than once. */
    public boolean checkHasDuplicateData(String entity) {
        return !Store.query("select fdataid from " + table(entity) + "_U group by fdataid, fuseorgid having count(*) > 1").isEmpty();
    }

    /** Rows of the entity whose create org has no use-range row for them. */
    public boolean checkIsLackingOfData(String entity) {
        String t = table(entity);
        return !Store.query("select d.fid from " + t + " d where d.fcreateorgid is not null and not exists (select 1 from " + t
                + "_U u where u.fdataid = d.fid and u.fuseorgid = d.fcreateorgid)").isEmpty();
    }

    /** Drops duplicate use-range rows and adds the missing ones of the create orgs. */
    public boolean dataRepair(String entity) {
        String t = table(entity);
        Store.execute("create table " + t + "_R as select distinct fdataid, fuseorgid from " + t + "_U");
        Store.execute("delete from " + t + "_U");
        Store.execute("insert into " + t + "_U (fdataid, fuseorgid) select fdataid, fuseorgid from " + t + "_R");
        Store.execute("drop table " + t + "_R");
        Store.execute("insert into " + t + "_U (fdataid, fuseorgid) select d.fid, d.fcreateorgid from " + t + " d where d.fcreateorgid is not null"
                + " and not exists (select 1 from " + t + "_U u where u.fdataid = d.fid and u.fuseorgid = d.fcreateorgid)");
        return true;
    }

    /** Marks each tree row a leaf exactly when no row names it as parent. */
    public void fixTreeBasedataLeaf(String entity) {
        String t = table(entity);
        Store.execute("update " + t + " d set fisleaf = case when exists (select 1 from " + t + " c where c.fparentid = d.fid) then '0' else '1' end");
    }

    /** Adds the use-range rows of the given orgs for the entity's shared rows of their create orgs. */
    public void repairCushare(String entity, List<Long> orgIds) {
        String t = table(entity);
        for (Long orgId : orgIds) {
            Store.execute("insert into " + t + "_U (fdataid, fuseorgid) select d.fid, ? from " + t + " d where not exists (select 1 from " + t
                    + "_U u where u.fdataid = d.fid and u.fuseorgid = ?)", orgId, orgId);
        }
    }

    public void orgSaveHandler(List<Long> orgIds) {
        Store.execute("create table if not exists t_bd_repairorg (forgid bigint)");
        for (Long orgId : orgIds) {
            Store.execute("insert into t_bd_repairorg (forgid) values (?)", orgId);
        }
    }

    private static String table(String entity) {
        return standin.Meta.get(entity).table;
    }
}
