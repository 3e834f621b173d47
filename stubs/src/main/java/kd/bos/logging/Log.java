// Stand-in for the host platform: a logger.
package kd.bos.logging;

public interface Log {

    void debug(String msg);

    void info(String msg);

    void info(String msg, Throwable t);

    default void info(String title, String msg) {
        info(title + " " + msg);
    }

    void warn(String msg);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
