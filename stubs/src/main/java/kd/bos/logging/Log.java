// Stand-in for the host platform: a logger.
package kd.bos.logging;

public interface Log {

    void debug(String msg);

    void info(String msg);

    void info(String msg, Throwable t);

    default void info(String title, String msg) {
        info(title + " " + msg);
    }

    /** A message with {} placeholders filled by the arguments in order. */
    default void info(String format, Object... args) {
        StringBuilder b = new StringBuilder();
        int from = 0;
        for (Object a : args) {
            int i = format.indexOf("{}", from);
            if (i < 0) {
                break;
            }
            b.append(format, from, i).append(a);
            from = i + 2;
        }
        info(b.append(format.substring(from)).toString());
    }

    void warn(String msg);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
