// Stand-in for the host platform: asks import plugins for a condition on the export templates of an entity.
package kd.bos.imp.events;

public class TemplateFilterArgs {

    private final String entity;
    private final String billFormId;

    public TemplateFilterArgs(String entity, String billFormId) {
        this.entity = entity;
        this.billFormId = billFormId;
    }
}
