// Stand-in for the host platform: the parent field of a tree entity.
package kd.bos.entity.property;

public class ParentBasedataProp extends GroupProp {

    public ParentBasedataProp(String name, String kind) {
        super(name, kind);
    }

    public String getLongNumberDLM() {
        return ".";
    }

    public String getNumberProp() {
        return "number";
    }
}
