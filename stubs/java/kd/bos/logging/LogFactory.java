// Stand-in for the host platform's logger factory.
package kd.bos.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** Hands out loggers that write one line per message to standard error. */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new StderrLog(type.getName());
    }

    public static Log getLog(String name) {
        return new StderrLog(name);
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void write(String level, String message, Throwable t) {
            PrintStream err = System.err;
            synchronized (err) {
                err.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + level + " "
                        + name + " - " + message);
                if (t != null) {
                    t.printStackTrace(err);
                }
            }
        }

        private void format(String level, String format, Object[] args) {
            if (args == null) {
                write(level, format, null);
                return;
            }
            StringBuilder sb = new StringBuilder();
            int used = 0;
            int from = 0;
            String text = String.valueOf(format);
            int at;
            while (used < args.length && (at = text.indexOf("{}", from)) >= 0) {
                sb.append(text, from, at).append(show(args[used++]));
                from = at + 2;
            }
            sb.append(text.substring(from));
            Throwable t = null;
            if (used < args.length && args[args.length - 1] instanceof Throwable) {
                t = (Throwable) args[args.length - 1];
            }
            write(level, sb.toString(), t);
        }

        private static String show(Object arg) {
            if (arg instanceof Object[]) {
                return Arrays.deepToString((Object[]) arg);
            }
            return String.valueOf(arg);
        }

        @Override
        public void debug(String message) {
            write("DEBUG", message, null);
        }

        @Override
        public void debug(String message, Throwable t) {
            write("DEBUG", message, t);
        }

        @Override
        public void debug(String format, Object... args) {
            format("DEBUG", format, args);
        }

        @Override
        public void info(String message) {
            write("INFO", message, null);
        }

        @Override
        public void info(String message, Throwable t) {
            write("INFO", message, t);
        }

        @Override
        public void info(String format, Object... args) {
            format("INFO", format, args);
        }

        @Override
        public void warn(String message) {
            write("WARN", message, null);
        }

        @Override
        public void warn(String message, Throwable t) {
            write("WARN", message, t);
        }

        @Override
        public void warn(String format, Object... args) {
            format("WARN", format, args);
        }

        @Override
        public void error(String message) {
            write("ERROR", message, null);
        }

        @Override
        public void error(String message, Throwable t) {
            write("ERROR", message, t);
        }

        @Override
        public void error(String format, Object... args) {
            format("ERROR", format, args);
        }

        @Override
        public void error(Throwable t) {
            write("ERROR", String.valueOf(t), t);
        }
    }
}
