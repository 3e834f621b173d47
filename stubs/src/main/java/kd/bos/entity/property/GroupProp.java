// Stand-in for the host platform: the group field of a tree list's entity: the entity of its groups.
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {

    public GroupProp(String name, String kind) {
        super(name, kind);
    }

    /** The entity of the groups. */
    public kd.bos.entity.BasedataEntityType getEntityType() {
        return (kd.bos.entity.BasedataEntityType) kd.bos.entity.EntityMetadataCache.getDataEntityType(getBaseEntityId());
    }

    public boolean isNeedRefreshTree() {
        return true;
    }
}
