// Stand-in for the host platform: a text in the user's language.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();

    /** The text of the default language: the one text the stand-in keeps. */
    default Object getDefaultItem() {
        return getLocaleValue();
    }

    /** The English text: the one text the stand-in keeps. */
    default String getLocaleValue_en() {
        return getLocaleValue();
    }

    /** The Simplified Chinese text: the one text the stand-in keeps. */
    default String getLocaleValue_zh_CN() {
        return getLocaleValue();
    }
}
