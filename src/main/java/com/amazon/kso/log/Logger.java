package com.amazon.kso.log;

import android.os.Build;
import android.util.Log;

import com.amazon.kso.blackbird.service.utils.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Wrapper around {@link android.util.Log}.
 *
 * Messages are formatted via {@link LogFormattedMessage}. When no tag is given, the tag is
 * derived from the class name of the caller.
 */
public class Logger {

    public static final String LOG_TAG = "KsoBlackbirdCommon";

    /**
     * Maximum length of tags.
     */
    protected static final int MAX_TAG_SIZE = 23;

    /**
     * The tag used for logging.
     */
    protected final String mName;

    public Logger() {
        // Frame 0 is this constructor, so frame 1 is the class that created the Logger.
        this(LOG_TAG + Utils.getSimpleNameFromClassName(new Throwable().getStackTrace()[1].getClassName()));
    }

    public Logger(final Class<?> tag) {
        this(LOG_TAG + Utils.getSimpleNameFromClassName(tag.getName()));
    }

    public Logger(final String tag) {
        this.mName = ensureSafeName(tag);
    }

    public Logger(final String tag, final String subTag) {
        // Concatenation runs before the null check, so a null part shows up as the text "null"
        // rather than giving an empty tag.
        this.mName = ensureSafeName(tag + subTag);
    }

    private String ensureSafeName(String name) {
        if (name == null) {
            // A null name gives an empty tag instead of throwing. The warning uses a fixed tag
            // because mName is not yet set.
            Log.w("kso.Logger", "Got a null Logger name; using an empty string instead");
            return "";
        }
        // Tags are cut to 23 characters. LOG_TAG is already 18, so only five more survive:
        // "WebViewActivity" gives "KsoBlackbirdCommonWebVi".
        return name.length() > MAX_TAG_SIZE ? name.substring(0, MAX_TAG_SIZE) : name;
    }

    private static Throwable extractThrowable(final Object... args) {
        if (args == null || args.length == 0) {
            return null;
        }

        // Only the last argument is checked. A Throwable anywhere else is passed to the formatter
        // only.
        Object potential = args[args.length-1];
        if (potential instanceof Throwable) {
            return (Throwable) potential;
        }

        return null;
    }

    /**
     * Returns true if this device is a user build of Android.
     */
    public static boolean isUserBuild() {
        // Only an exact "user" matches, so "userdebug" and "eng" builds return false.
        return Build.TYPE.equals("user");
    }

    /**
     * Logging option with {@link #debug(String, String, Object...)}.
     */
    @SuppressWarnings("unused")
    public void debug(final String sourceClassName, final String messagePattern, final Exception e) {
        StringWriter sw = new StringWriter();
        // A null e throws NullPointerException here.
        e.printStackTrace(new PrintWriter(sw));
        debug(sourceClassName, messagePattern, sw.toString());
    }

    /**
     * Debug logging option; the message is formatted but not written.
     */
    public void debug(final String sourceClassName, final String messagePattern, final Object... args) {
        LogFormattedMessage.toDPFormat(sourceClassName, messagePattern, args);
        extractThrowable(args);
    }

    /**
     * Logging option with {@link #error(String, String, Object...)}.
     */
    @SuppressWarnings("unused")
    public void error(final String sourceClassName, final String messagePattern, final Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        // The trace becomes a String argument, so extractThrowable finds no Throwable and the
        // two-argument Log.e is used.
        error(sourceClassName, messagePattern, sw.toString());
    }

    /**
     * Error logging option.
     */
    public void error(final String sourceClassName, final String messagePattern, final Object... args) {
        String formatted = LogFormattedMessage.toDPFormat(sourceClassName, messagePattern, args);
        Throwable t = extractThrowable(args);

        if (t == null) {
            Log.e(mName, formatted);
        } else {
            Log.e(mName, formatted, t);
        }
    }

    /**
     * Fatal logging option; maps to {@link android.util.Log#wtf(String, String)} and related
     * methods.
     */
    public void fatal(final String sourceClassName, final String messagePattern, final Object... args) {
        String formatted = LogFormattedMessage.toDPFormat(sourceClassName, messagePattern, args);
        Throwable t = extractThrowable(args);

        if (t == null) {
            // Depending on system configuration, Log.wtf may also terminate the process.
            Log.wtf(mName, formatted);
        } else {
            Log.wtf(mName, formatted, t);
        }
    }

    /**
     * Info logging option.
     *
     * @see #infoForNonProd(String, String, Object...)
     */
    public void info(final String sourceClassName, final String messagePattern, final Object... args) {
        infoInternal(sourceClassName, messagePattern, false, args);
    }

    /**
     * Logs an info-level statement intended for non-production environments. The message is
     * logged the same way as with {@link #info}.
     *
     * @see #info(String, String, Object...)
     */
    public void infoForNonProd(final String sourceClassName, final String messagePattern, final Object... args) {
        infoInternal(sourceClassName, messagePattern, true, args);
    }

    /**
     * Helper method for {@link #info(String, String, Object...)} and
     * {@link #infoForNonProd(String, String, Object...)}.
     *
     * @param isDevOnly Whether the message was meant for non-production environments only; such
     *                  messages are not logged on user builds.
     */
    private void infoInternal(final String sourceClassName, final String messagePattern, boolean isDevOnly, final Object... args) {
        if (isDevOnly && isUserBuild()) {
            return;
        }

        String formatted = LogFormattedMessage.toDPFormat(sourceClassName, messagePattern, args);
        Throwable t = extractThrowable(args);

        if (t == null) {
            Log.i(mName, formatted);
        } else {
            Log.i(mName, formatted, t);
        }
    }

    /**
     * Trace logging option; the message is formatted but not written.
     */
    public void trace(final String sourceClassName, final String messagePattern, final Object... args) {
        LogFormattedMessage.toDPFormat(sourceClassName, messagePattern, args);
        extractThrowable(args);
    }

    /**
     * Verbose logging option; the message is formatted but not written.
     */
    public void verbose(final String sourceClassName, final String messagePattern, final Object... args) {
        LogFormattedMessage.toDPFormat(sourceClassName, messagePattern, args);
        extractThrowable(args);
    }

    /**
     * Warning logging option.
     */
    public void warn(final String sourceClassName, final String messagePattern, final Object... args) {
        String formatted = LogFormattedMessage.toDPFormat(sourceClassName, messagePattern, args);
        Throwable t = extractThrowable(args);

        if (t == null) {
            Log.w(mName, formatted);
        } else {
            Log.w(mName, formatted, t);
        }
    }
}
