// Stand-in for the host platform: a trace span; closing it does nothing and throws nothing.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    private final String type;
    private final String name;

    TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public void close() {
    }
}
