// Stand-in for the host platform: the cache of loaded rows of an entity; the stand-in keeps none, so there is nothing to drop.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityCacheManager {

    public DataEntityCacheManager(DynamicObjectType type) {
    }

    public void removeByDt() {
    }
}
