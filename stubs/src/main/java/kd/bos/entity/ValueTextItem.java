// Stand-in for the host platform: a value with its shown text (an item of a selected-items list).
package kd.bos.entity;

public class ValueTextItem {

    private final String value;
    private final String text;

    public ValueTextItem(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
