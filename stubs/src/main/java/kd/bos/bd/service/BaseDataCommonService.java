// Stand-in for the host platform: common answers on base data: the separator of a tree entity's long numbers.
package kd.bos.bd.service;

public final class BaseDataCommonService {

    private BaseDataCommonService() {
    }

    public static String getLongNumberDLM(String entity) {
        return ".";
    }
}
