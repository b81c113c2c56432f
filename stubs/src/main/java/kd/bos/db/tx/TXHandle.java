// Stands in for the host platform's class of that name: a transaction scope; commits on close unless marked for rollback.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    TXHandle() {
    }

    public void markRollback() {
        TX.markRollback();
    }

    @Override
    public void close() {
        TX.end();
    }
}
