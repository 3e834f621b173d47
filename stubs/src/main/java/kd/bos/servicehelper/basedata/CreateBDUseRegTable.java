// Stand-in for the host platform: makes a base data entity's use-range and assignment tables.
package kd.bos.servicehelper.basedata;

import kd.bos.entity.EntityType;

public class CreateBDUseRegTable {

    public void create(EntityType entityType) {
        UseTables.useReg(entityType.getAlias());
    }
}
