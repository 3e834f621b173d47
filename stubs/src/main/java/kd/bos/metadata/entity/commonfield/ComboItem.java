// Stand-in for the host platform: an item of a combo field's design.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    private final String value;
    private final LocaleString caption;

    public ComboItem(String value, LocaleString caption) {
        this.value = value;
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getImageKey() {
        return null;
    }

    public String getValue() {
        return value;
    }

    public boolean isItemVisible() {
        return true;
    }
}
