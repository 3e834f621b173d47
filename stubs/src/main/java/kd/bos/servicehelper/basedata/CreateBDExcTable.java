// Stand-in for the host platform: makes a base data entity's exception table.
package kd.bos.servicehelper.basedata;

import kd.bos.entity.EntityType;

public class CreateBDExcTable {

    public void create(EntityType entityType) {
        UseTables.exc(entityType.getAlias());
    }
}
