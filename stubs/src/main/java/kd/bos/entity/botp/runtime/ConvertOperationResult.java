// Stands in for the host platform's class of that name: a push's reports of the source rows that failed.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class ConvertOperationResult {
    private final List<SourceBillReport> billReports = new ArrayList<>();

    public boolean isSuccess() {
        return billReports.isEmpty();
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }
}
