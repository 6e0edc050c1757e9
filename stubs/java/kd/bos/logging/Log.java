// Stand-in for the host platform's logger interface.
package kd.bos.logging;

/**
 * A logger. In the (String, Object...) forms each "{}" is replaced by the next argument; a
 * Throwable left over after the placeholders are filled is printed with its stack trace.
 */
public interface Log {

    void debug(String message);

    void debug(String message, Throwable t);

    void debug(String format, Object... args);

    void info(String message);

    void info(String message, Throwable t);

    void info(String format, Object... args);

    void warn(String message);

    void warn(String message, Throwable t);

    void warn(String format, Object... args);

    void error(String message);

    void error(String message, Throwable t);

    void error(String format, Object... args);

    void error(Throwable t);
}
