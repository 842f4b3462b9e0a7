/*
 * Wraps android.util.Log so that messages go out under a per-instance tag, taken from a given
 * string, a class, or the calling class, and cut to at most 23 characters. The level methods
 * format the source file, format string and arguments through LogFormattedMessage.toDPFormat. When
 * the last argument is a Throwable, they also pass it to Log. Debug output goes to the info level
 * while the Arcus-managed ENABLE_DEBUG_LOGS flag is on, and infoForNonProd drops its message on
 * builds whose type is "user".
 */
package com.amazon.kso.blackbird.log;

import android.os.Build;
import android.util.Log;

import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.log.LogFormattedMessage;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Wrapper for Android logging to provide more metadata for each log message.
 */
public class Logger {
    public static final String LOG_TAG = "KsoBlackbird";

    protected final String mName;

    /**
     * Frame 0 of the new Throwable's stack trace is this constructor, so frame 1 is the code that
     * called it.
     */
    public Logger() {
        // Name the logger after the calling class, without its package
        this(removePackageName(new Throwable().getStackTrace()[1].getClassName()));
    }

    public Logger(final Class<?> klass) {
        this(removePackageName(klass.getName()));
    }

    public Logger(String name) {
        mName = ensureSafeName(name);
    }

    /**
     * A null name becomes an empty tag after a warning under a fixed tag. A longer name keeps its
     * first 23 characters, so a 30-character class name loses its last 7.
     */
    private String ensureSafeName(final String name) {
        if (name == null) {
            Log.w("kso.Logger", "Got a null Logger name; using an empty string instead");
            return "";
        } else if (name.length() > 23) {
            return name.substring(0, 23);
        } else {
            return name;
        }
    }

    /**
     * Only the last argument is checked, so a Throwable in an earlier position reaches the
     * formatter only. Null or empty arguments give null.
     */
    private static Throwable extractThrowable(final Object... objects) {
        if (objects == null || objects.length == 0) {
            return null;
        }
        Object lastObject = objects[objects.length - 1];
        if (lastObject instanceof Throwable) {
            return (Throwable) lastObject;
        }

        return null;
    }

    private void infoInternal(
            final String sourceFile,
            final String formatStr,
            final boolean nonProdOnly,
            final Object... args) {

        // Non-production messages are dropped on user builds before any formatting work is done.
        if (nonProdOnly && isUserBuild()) {
            return;
        }

        String formattedMsg = LogFormattedMessage.toDPFormat(sourceFile, formatStr, args);
        Throwable throwable = extractThrowable(args);

        if (throwable != null) {
            Log.i(mName, formattedMsg, throwable);
        } else {
            Log.i(mName, formattedMsg);
        }
    }

    /**
     * Build.TYPE is "user" for production builds, as opposed to types such as "userdebug" or
     * "eng".
     */
    public static boolean isUserBuild() {
        return android.os.Build.TYPE.equals("user");
    }

    /**
     * Keeps the text after the last period, so "a.b.Foo" becomes "Foo"; a name with no period is
     * returned unchanged.
     */
    private static String removePackageName(final String fullClassName) {
        final int lastPeriod = fullClassName.lastIndexOf('.');
        if (lastPeriod != -1 && lastPeriod <= fullClassName.length() - 1) {
            return fullClassName.substring(lastPeriod + 1);
        } else {
            return fullClassName;
        }
    }

    public void debug(final String sourceFile, final String formatStr, final Exception exception) {
        // With the flag on, the exception itself goes to info as the only argument, so
        // extractThrowable finds it and Log.i receives it as the throwable.
        if(ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                .getBoolean(BlackbirdArcusManagedProperty.ENABLE_DEBUG_LOGS)) {
            info(sourceFile, formatStr, exception);
        }
        else {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            exception.printStackTrace(printWriter);
            String exceptionAsString = stringWriter.toString();
            debug(sourceFile, formatStr, exceptionAsString);
        }
    }

    public void debug(String sourceFile, String formatStr, Object... args) {
        if (ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                .getBoolean(BlackbirdArcusManagedProperty.ENABLE_DEBUG_LOGS)) {
            // With the flag on, debug output is written at the info level and the method returns
            // at once.
            info(sourceFile, formatStr, args);
            return;
        }

        String formattedMsg = LogFormattedMessage.toDPFormat(sourceFile, formatStr, args);
        Throwable throwable = extractThrowable(args);
    }

    public void error(final String sourceFile, final String formatStr, final Exception exception) {
        // The stack trace is rendered to a string and passed as the only format argument, so the
        // string overload finds no Throwable and calls Log.e without one.
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        exception.printStackTrace(printWriter);
        String exceptionAsString = stringWriter.toString();
        error(sourceFile, formatStr, exceptionAsString);
    }

    public void error(String sourceFile, String formatStr, Object... args) {
        String formattedMsg = LogFormattedMessage.toDPFormat(sourceFile, formatStr, args);
        Throwable throwable = extractThrowable(args);

        if (throwable != null) {
            Log.e(mName, formattedMsg, throwable);
        } else {
            Log.e(mName, formattedMsg);
        }
    }

    public void fatal(String sourceFile, String formatStr, Object... args) {
        String formattedMsg = LogFormattedMessage.toDPFormat(sourceFile, formatStr, args);
        Throwable throwable = extractThrowable(args);

        if (throwable != null) {
            Log.wtf(mName, formattedMsg, throwable);
        } else {
            Log.wtf(mName, formattedMsg);
        }
    }

    public void info(String sourceFile, String formatStr, Object... args) {
        infoInternal(sourceFile, formatStr, false, args);
    }

    public void infoForNonProd(String sourceFile, String formatStr, Object... args) {
        infoInternal(sourceFile, formatStr, true, args);
    }

    public void trace(String sourceFile, String formatStr, Object... args) {
        String formattedMsg = LogFormattedMessage.toDPFormat(sourceFile, formatStr, args);
        Throwable throwable = extractThrowable(args);

    }

    public void verbose(String sourceFile, String formatStr, Object... args) {
        String formattedMsg = LogFormattedMessage.toDPFormat(sourceFile, formatStr, args);
        Throwable throwable = extractThrowable(args);

    }

    public void warn(String sourceFile, String formatStr, Object... args) {
        String formattedMsg = LogFormattedMessage.toDPFormat(sourceFile, formatStr, args);
        Throwable throwable = extractThrowable(args);

        if (throwable != null) {
            Log.w(mName, formattedMsg, throwable);
        } else {
            Log.w(mName, formattedMsg);
        }
    }
}
