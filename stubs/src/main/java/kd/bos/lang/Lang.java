// Stand-in for the host platform: the languages of the platform.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US
}
