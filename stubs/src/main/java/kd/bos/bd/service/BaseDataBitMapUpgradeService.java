// Stand-in for the host platform: upgrades the bitmaps of base data; recorded in t_bd_upgrade.
package kd.bos.bd.service;

public class BaseDataBitMapUpgradeService {

    public void handleBitMapUpgrade(String entity) {
        BaseDataAutoUpgradeService.record(entity, "bitmap");
    }
}
