// Stand-in for the host platform: makes loggers; warn and error go to stderr, info and debug are dropped.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return new StderrLog(cls.getName());
    }

    private static final class StderrLog implements Log {

        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String msg) {
        }

        @Override
        public void info(String msg, Throwable t) {
        }

        @Override
        public void debug(String msg) {
        }

        @Override
        public boolean isDebugEnabled() {
            // Always false in this stub, so debug-only logging never runs; a platform logger
            // answers from its logging configuration.
            return false;
        }

        @Override
        public void warn(String msg) {
            System.err.println("WARN " + name + ": " + msg);
        }

        @Override
        public void error(String msg) {
            System.err.println("ERROR " + name + ": " + msg);
        }

        @Override
        public void error(String msg, Throwable t) {
            System.err.println("ERROR " + name + ": " + msg + " " + t);
        }

        @Override
        public void error(Throwable t) {
            System.err.println("ERROR " + name + ": " + t);
        }
    }
}
