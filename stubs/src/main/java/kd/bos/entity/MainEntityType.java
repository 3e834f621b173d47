// Stand-in for the host platform: the type of a main entity, built from its metadata.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The stand-in keeps no application metadata: no entity names its app. */
    public String getAppId() {
        return null;
    }
}
