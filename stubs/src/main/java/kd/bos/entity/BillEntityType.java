// Stand-in for the host platform: the type of a bill or base data entity, built from its metadata.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }
}
