// Stands in for the host platform's class of that name: what became of one source row in a push.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private final String failMessage;

    public SourceBillReport(Object billId, String failMessage) {
        this.failMessage = failMessage;
    }

    @Override
    public String toString() {
        return failMessage;
    }
}
