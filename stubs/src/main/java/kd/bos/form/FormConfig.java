// Stand-in for the host platform: the configuration of a form: its caption ("caption" in its metadata) and its entity.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {

    private final LocaleString caption;
    private String entityTypeId;

    public FormConfig(LocaleString caption) {
        this.caption = caption;
    }

    public FormConfig(LocaleString caption, String entityTypeId) {
        this.caption = caption;
        this.entityTypeId = entityTypeId;
    }

    public LocaleString getCaption() {
        return caption;
    }

    /** The entity of the form: the form's own id, as each form here is its entity's. */
    public String getEntityTypeId() {
        return entityTypeId;
    }
}
