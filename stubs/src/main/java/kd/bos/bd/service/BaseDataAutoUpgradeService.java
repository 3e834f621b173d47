// Stand-in for the host platform: upgrades base data to the bit-index model; the stand-in records
// each requested upgrade in t_bd_upgrade, where a later query sees it.
package kd.bos.bd.service;

import standin.Store;

public class BaseDataAutoUpgradeService {

    public static boolean isAbleUpgradeModel(String entity) {
        return !BaseDataCommonService.isNewModel(entity);
    }

    public void generateIndexAndFillBitData(String entity) {
        record(entity, "fillbit");
    }

    static void record(String entity, String kind) {
        Store.execute("create table if not exists t_bd_upgrade (fentity varchar(100), fkind varchar(50))");
        Store.execute("insert into t_bd_upgrade (fentity, fkind) values (?, ?)", entity, kind);
    }
}
