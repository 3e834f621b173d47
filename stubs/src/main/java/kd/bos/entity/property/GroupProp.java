// Stand-in for the host platform: the group field of a tree list's entity: the entity of its groups.
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {

    public GroupProp(String name, String kind) {
        super(name, kind);
    }

    public boolean isNeedRefreshTree() {
        return true;
    }
}
