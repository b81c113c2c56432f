// Stands in for the host platform's class of that name: a tracing span (tracing only decorates; nothing is recorded).
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    @Override
    public void close() {
    }
}
