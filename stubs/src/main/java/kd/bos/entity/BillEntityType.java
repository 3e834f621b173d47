// Stand-in for the host platform: the type of a bill or base data entity, built from its metadata.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }

    /** The bill status field: the entity's "status" field, where it has one. */
    public String getBillStatus() {
        standin.Meta m = standin.Meta.get(getName());
        return m != null && m.fields.containsKey("status") ? "status" : null;
    }
}
