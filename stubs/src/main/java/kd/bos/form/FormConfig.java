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

    /** How the form is shown when opened to view a row: "viewShowType" in its metadata, else a new tab. */
    public ShowType getViewShowType() {
        standin.Meta m = entityTypeId == null ? null : standin.Meta.get(entityTypeId);
        String type = m == null ? null : m.raw.getString("viewShowType");
        return type == null ? ShowType.MainNewTabPage : ShowType.valueOf(type);
    }

    /** The entity of the form: the form's own id, as each form here is its entity's. */
    public String getEntityTypeId() {
        return entityTypeId;
    }
}
