// Stands in for the host platform's class of that name: opens tracing spans.
package kd.bos.trace;

public class Tracer {
    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
