// Stands in for the host platform's class of that name: whether a base-data row is referred to, and where.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
    private final boolean refence;
    private final BaseDataRefenceKey refenceKey;

    public BaseDataCheckRefrenceResult(boolean refence, BaseDataRefenceKey refenceKey) {
        this.refence = refence;
        this.refenceKey = refenceKey;
    }

    public boolean isRefence() {
        return refence;
    }

    public BaseDataRefenceKey getRefenceKey() {
        return refenceKey;
    }
}
