// Stand-in for the host platform: a text in the user's language.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();
}
