// Stand-in for the host platform: a plain value property.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty implements kd.bos.dataentity.metadata.ISimpleProperty {

    private boolean primaryKey;
    private boolean dbIgnore;
    private String tableGroup;

    public DynamicSimpleProperty(String name, String kind) {
        super(name, kind);
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void setTableGroup(String tableGroup) {
        this.tableGroup = tableGroup;
    }
}
