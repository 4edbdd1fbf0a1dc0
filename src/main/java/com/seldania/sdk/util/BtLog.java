/*
 * Every entry point leads into one private method. It compares the level with a single threshold
 * and prints through Log.println, adding the throwable's stack trace on a new line when one is
 * given.
 */
package com.seldania.sdk.util;

import android.util.Log;

/**
 * The SDK's log: writes to {@link android.util.Log} the messages at or above the level that
 * {@link #setLogLevel(int)} sets (android.util.Log level constants).
 */
public final class BtLog {

    private static final String TAG = "SeldaNia";

    /**
     * Starts at WARN, so DEBUG and INFO messages are dropped until setLogLevel lowers the
     * threshold. The field is static, so the setting is shared by the whole process.
     */
    private static int logLevel = Log.WARN;

    private BtLog() {
        /* not instantiable */
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void log(int level, String msg) {
        log(level, TAG, msg, null);
    }

    public static void log(int level, String msg, Throwable tr) {
        log(level, TAG, msg, tr);
    }

    /**
     * d and w format their arguments before the level check, so the formatting is done even when
     * nothing prints.
     */
    public static void d(String tag, String format, Object... args) {
        log(Log.DEBUG, tag, String.format(format, args), null);
    }

    public static void w(String tag, String format, Object... args) {
        log(Log.WARN, tag, String.format(format, args), null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(Log.ERROR, tag, msg, tr);
    }

    private static void log(int level, String tag, String msg, Throwable tr) {
        // Android levels run from VERBOSE (2) to ASSERT (7). With WARN (5) set, ERROR (6) prints
        // and INFO (4) does not.
        if (level >= logLevel) {
            Log.println(level, tag, tr == null ? msg : msg + '\n' + Log.getStackTraceString(tr));
        }
    }
}
