// Stand-in for the host platform: a condition shown pinned above a list: its caption and text.
package kd.bos.filter;

public class PinnedCondition {

    private final String caption;
    private final String text;

    public PinnedCondition(String caption, String text) {
        this.caption = caption;
        this.text = text;
    }

    public String getCaption() {
        return caption;
    }

    public String getText() {
        return text;
    }
}
