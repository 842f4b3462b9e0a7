package com.amazon.kso.log;

/**
 * Builds the single log line both Loggers write: the source, the message, then the arguments as
 * key=value pairs. A last argument without a partner (often a Throwable) is appended on its own.
 */
public final class LogFormattedMessage {

    private LogFormattedMessage() {
    }

    /**
     * For example, ("execute", "Reporting impression", "Placement name", "p1", e) gives
     * "execute: Reporting impression; Placement name=p1; java.io.IOException: boom".
     */
    public static String toDPFormat(final String source, final String format, final Object... args) {
        StringBuilder line = new StringBuilder().append(source).append(": ").append(format);
        if (args != null) {
            for (int i = 0; i < args.length; i += 2) {
                line.append("; ").append(args[i]);
                if (i + 1 < args.length) {
                    line.append('=').append(args[i + 1]);
                }
            }
        }
        return line.toString();
    }
}
