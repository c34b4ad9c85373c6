/*
 * Logging contract with info, warn, debug, trace and error levels; several overloads also take a
 * Throwable.
 */
package app.linkage;

public interface Logger {
    void info(String msg);

    void info(String msg, Throwable t);

    void warn(String msg);

    void debug(String msg);

    void error(Throwable e);

    void error(String msg, Throwable e);

    void trace(String s);
}
