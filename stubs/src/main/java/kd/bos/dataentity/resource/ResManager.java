// Stand-in for the host platform: the resource manager; a text is returned as written.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String description, String resourceID, String systemType, Object... args) {
        // the text as written, with the arguments the caller gives put in its placeholders
        return args == null || args.length == 0 ? description : String.format(description, args);
    }
}
