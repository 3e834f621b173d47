// Stand-in for the host platform: where a base data control operation was started from, for its log.
package kd.bos.bd.log.enums;

public enum BDCtrlOperateSource {
    INTERFACE_OP
}
