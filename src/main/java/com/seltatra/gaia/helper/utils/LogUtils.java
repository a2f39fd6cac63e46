/*
 * Thin wrappers over android.util.Log, where most methods go through log with a fixed priority.
 * The Throwable variants call Log.w or Log.e directly so that the stack trace is printed. Several
 * names share one behavior: info, infof, noticef and logf all log at INFO, and severe logs at
 * ERROR.
 */
package com.seltatra.gaia.helper.utils;

import android.util.Log;

import java.util.Arrays;

public final class LogUtils {

    private LogUtils() {
    }

    /**
     * With no args the text is logged as is, so debug(tag, "50%") logs "50%", while debug(tag,
     * "%d%%", 50) is formatted and also logs "50%". A null fmt with no args logs "null".
     */
    private static void log(int priority, String tag, String fmt, Object... args) {
        Log.println(priority, tag, args == null || args.length == 0 ? String.valueOf(fmt) : String.format(fmt, args));
    }

    /**
     * Each part is appended by its string value, null becoming "null", and nothing is formatted:
     * verboseConcat(tag, "n=", 3) logs "n=3".
     */
    private static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    public static void verbose(String tag, String msg) {
        log(Log.VERBOSE, tag, msg);
    }

    public static void verboseConcat(String tag, Object... parts) {
        log(Log.VERBOSE, tag, concat(parts));
    }

    public static void debug(String tag, String fmt, Object... args) {
        log(Log.DEBUG, tag, fmt, args);
    }

    public static void debugf(String tag, String fmt, Object... args) {
        log(Log.DEBUG, tag, fmt, args);
    }

    public static void debugArray(String tag, String prefix, Object[] array) {
        // Arrays.toString brackets the elements, so the prefix "ids " with {1, 2} logs "ids [1,
        // 2]". A null array logs as "null", and because no args are passed, a percent sign in the
        // prefix is not treated as a format.
        log(Log.DEBUG, tag, prefix + Arrays.toString(array));
    }

    public static void debugParts(String tag, Object... parts) {
        log(Log.DEBUG, tag, concat(parts));
    }

    public static void info(String tag, String fmt, Object... args) {
        log(Log.INFO, tag, fmt, args);
    }

    public static void infof(String tag, String fmt, Object... args) {
        log(Log.INFO, tag, fmt, args);
    }

    public static void noticef(String tag, String fmt, Object... args) {
        log(Log.INFO, tag, fmt, args);
    }

    public static void logf(String tag, String fmt, Object... args) {
        log(Log.INFO, tag, fmt, args);
    }

    public static void warn(String tag, String msg) {
        log(Log.WARN, tag, msg);
    }

    public static void warnFormat(String tag, String fmt, Object... args) {
        log(Log.WARN, tag, fmt, args);
    }

    public static void warnWithThrowable(String tag, String msg, Throwable t) {
        // Passing the Throwable makes Log.w append its stack trace after the message.
        Log.w(tag, msg, t);
    }

    public static void error(String tag, String fmt, Object... args) {
        log(Log.ERROR, tag, fmt, args);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void errorf(String tag, String fmt, Object... args) {
        log(Log.ERROR, tag, fmt, args);
    }

    public static void errorFormat(String tag, String fmt, Object... args) {
        log(Log.ERROR, tag, fmt, args);
    }

    public static void errorWithThrowable(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void severe(String tag, String fmt, Object... args) {
        log(Log.ERROR, tag, fmt, args);
    }

    public static void logException(String tag, Throwable t) {
        // The message is the throwable's toString, which gives its class name and message, and the
        // stack trace follows it.
        Log.e(tag, String.valueOf(t), t);
    }

    public static void logThrowable(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t), t);
    }

    public static void printThrowable(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t), t);
    }
}
