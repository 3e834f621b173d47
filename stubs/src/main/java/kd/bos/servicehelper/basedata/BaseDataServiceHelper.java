// Stand-in for the host platform: base data services answered from the metadata and the store.
package kd.bos.servicehelper.basedata;

import standin.Meta;

public class BaseDataServiceHelper {

    /** The field that holds an entity's master id: "masterid" where its metadata has one, else the id. */
    public static String getMasterIdPropName(String entityId) {
        Meta m = Meta.get(entityId);
        return m != null && m.fields.containsKey("masterid") ? "masterid" : "id";
    }
}
