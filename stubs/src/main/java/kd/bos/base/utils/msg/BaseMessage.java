// Stand-in for the host platform: the platform's shared messages by code; the stand-in shows the code itself.
package kd.bos.base.utils.msg;

public class BaseMessage {

    public static String getMessage(String code) {
        return code;
    }
}
