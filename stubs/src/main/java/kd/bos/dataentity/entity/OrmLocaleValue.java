// Stand-in for the host platform: a stored multi-language text; the stand-in keeps one text, which is also
// its default item.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private String text;

    public OrmLocaleValue(String text) {
        super(text);
        this.text = text;
    }

    public Object getDefaultItem() {
        return text;
    }

    @Override
    public String get(String langTag) {
        return text;
    }

    @Override
    public String getLocaleValue() {
        return text;
    }

    public void setLocaleValue(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
