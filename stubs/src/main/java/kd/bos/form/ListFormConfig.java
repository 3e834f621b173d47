// Stand-in for the host platform: the list configuration of an entity: the form its F7 shows ("f7ListFormId" in its metadata, else the entity's own list).
package kd.bos.form;

import standin.Meta;

public class ListFormConfig {

    private final String entityId;

    public ListFormConfig(String entityId) {
        this.entityId = entityId;
    }

    public String getF7ListFormId() {
        Meta m = Meta.get(entityId);
        String id = m == null ? null : m.raw.getString("f7ListFormId");
        return id != null ? id : entityId;
    }
}
