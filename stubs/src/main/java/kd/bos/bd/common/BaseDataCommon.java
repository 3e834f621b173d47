// Stand-in for the host platform: constants of the base data services.
package kd.bos.bd.common;

public class BaseDataCommon {

    /** The most ids handed to one query. */
    public static final int BATCH_MAX = 1000;
}
