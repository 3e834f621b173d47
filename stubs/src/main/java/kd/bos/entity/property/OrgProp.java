// Stand-in for the host platform: a reference field to an organisation.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {

    private String orgFunc;

    public OrgProp(String name, String kind) {
        super(name, kind);
    }

    /** The org function the field's F7 offers: none unless set. */
    public String getOrgFunc() {
        return orgFunc;
    }

    /** The org function (control view type) the field's F7 offers orgs of. */
    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }
}
