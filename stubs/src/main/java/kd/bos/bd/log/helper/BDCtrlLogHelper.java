// Stand-in for the host platform: the source that the base data control logs of the current request carry.
package kd.bos.bd.log.helper;

import kd.bos.bd.log.enums.BDCtrlOperateSource;

public class BDCtrlLogHelper {

    private static final ThreadLocal<BDCtrlOperateSource> SOURCE = new ThreadLocal<>();

    public static void setLogSourceType(BDCtrlOperateSource source) {
        SOURCE.set(source);
    }
}
