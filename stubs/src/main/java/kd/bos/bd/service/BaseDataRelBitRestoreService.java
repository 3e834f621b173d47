// Stand-in for the host platform: restores the relation bits of base data; recorded in t_bd_upgrade.
package kd.bos.bd.service;

public class BaseDataRelBitRestoreService {

    private final String entity;

    public BaseDataRelBitRestoreService(String entity) {
        this.entity = entity;
    }

    public void relBitRestore() {
        BaseDataAutoUpgradeService.record(entity, "relbit");
    }
}
