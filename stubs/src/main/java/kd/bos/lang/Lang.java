// Stand-in for the host platform: the languages of the platform.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US;

    public String getLangTag() {
        return name().replace('_', '-');
    }

    public java.util.Locale getLocale() {
        String[] parts = name().split("_");
        return new java.util.Locale(parts[0], parts[1]);
    }
}
