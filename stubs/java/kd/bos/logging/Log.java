// Stand-in for the host platform: a logger.
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void info(String msg, Throwable t);

    void debug(String msg);

    boolean isDebugEnabled();

    void warn(String msg);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
