// Stand-in for the host platform: how a solidify message is consumed.
package kd.bos.bd.pojo;

public enum ConsumeTypeEnum {
    MANUAL
}
