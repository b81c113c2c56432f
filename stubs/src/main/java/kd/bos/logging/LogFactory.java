// Stands in for the host platform's class of that name: loggers that write to the console.
package kd.bos.logging;

import java.io.PrintStream;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    /**
     * Each call builds a new console logger in this stub: info goes to standard output and error
     * to standard error, with no level filtering, where the host's loggers go through its logging
     * setup.
     */
    public static Log getLog(String name) {
        return new Log() {
            private void write(PrintStream out, String level, String msg, Throwable t) {
                out.println(level + " " + name + " - " + msg);
                if (t != null) {
                    t.printStackTrace(out);
                }
            }

            /** "{}" placeholders take the arguments in order. */
            private String format(String format, Object[] args) {
                StringBuilder sb = new StringBuilder();
                int from = 0;
                for (Object arg : args) {
                    int at = format.indexOf("{}", from);
                    if (at < 0) {
                        break;
                    }
                    sb.append(format, from, at).append(arg);
                    from = at + 2;
                }
                return sb.append(format.substring(from)).toString();
            }

            public void info(String msg) {
                write(System.out, "INFO", msg, null);
            }

            public void info(String msg, Throwable t) {
                write(System.out, "INFO", msg, t);
            }

            public void info(String format, Object... args) {
                write(System.out, "INFO", format(format, args), null);
            }

            public void error(String msg) {
                write(System.err, "ERROR", msg, null);
            }

            public void error(String msg, Throwable t) {
                write(System.err, "ERROR", msg, t);
            }

            public void error(Throwable t) {
                write(System.err, "ERROR", String.valueOf(t), t);
            }

            public void error(String format, Object... args) {
                write(System.err, "ERROR", format(format, args), null);
            }
        };
    }
}
