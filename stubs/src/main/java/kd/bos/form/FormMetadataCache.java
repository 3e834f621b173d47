// Stand-in for the host platform: hands out the configuration of forms from their metadata.
package kd.bos.form;

public class FormMetadataCache {

    public static ListFormConfig getListFormConfig(String entityId) {
        return new ListFormConfig(entityId);
    }
}
