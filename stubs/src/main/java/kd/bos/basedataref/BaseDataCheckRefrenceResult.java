// Stand-in for the host platform: the first reference found to a row: the referring entity and row.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {

    private final String refenceKey;

    public BaseDataCheckRefrenceResult(String refenceKey) {
        this.refenceKey = refenceKey;
    }

    public String getRefenceKey() {
        return refenceKey;
    }
}
