// Stand-in for the host platform: the list options a user set for an entity's list; the stand-in
// has no page where a user sets them, so each option reads as not set.
package kd.bos.data;

public class ParameterHelper {

    public static Object getListOption(long userId, String entity, String template, String scheme, String key) {
        return null;
    }
}
