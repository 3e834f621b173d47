// Stand-in for the host platform: hands out the configuration of forms from their metadata.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import standin.Meta;

public class FormMetadataCache {

    /** A form's configuration: its caption is the "caption" of its metadata, else the form id. */
    public static FormConfig getFormConfig(String formId) {
        Meta m = Meta.get(formId);
        String caption = m == null ? null : m.raw.getString("caption");
        return new FormConfig(new LocaleString(caption == null ? formId : caption), formId);
    }

    public static ListFormConfig getListFormConfig(String entityId) {
        return new ListFormConfig(entityId);
    }
}
