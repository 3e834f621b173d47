// Stand-in for the host platform: a reference field to an organisation.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {

    public OrgProp(String name, String kind) {
        super(name, kind);
    }

    /** The org function the field's F7 offers: none here. */
    public String getOrgFunc() {
        return null;
    }
}
