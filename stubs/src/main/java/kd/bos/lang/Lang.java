// Stand-in for the host platform: the languages of the platform.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US;

    /** The signed-in user's language: the stand-in speaks one. */
    public static Lang get() {
        return zh_CN;
    }

    public String getLangTag() {
        return name().replace('_', '-');
    }

    public java.util.Locale getLocale() {
        String[] parts = name().split("_");
        return new java.util.Locale(parts[0], parts[1]);
    }
}
