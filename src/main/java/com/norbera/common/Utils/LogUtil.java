/*
 * Every log call goes through one null guard and, for the quiet levels, a check of a run-time
 * flag, so callers can pass null messages and leave debug calls in place.
 */
package com.norbera.common.Utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. Debug and verbose output is written only while EP_DEBUG is
 * on, SQL timing output only while EP_SQL_DEBUG is on; info, warnings and errors are always
 * written. The About page toggles both flags at run time.
 */
public class LogUtil {
    /**
     * Both flags are public and mutable, and each call reads the current value, so a change takes
     * effect on the next log call.
     */
    public static boolean EP_DEBUG = false;
    public static boolean EP_SQL_DEBUG = false;

    private LogUtil() {}

    /**
     * A null message becomes the text "null", so every wrapper passes a non-null string to Log.
     */
    private static String safe(String msg) {
        return (msg == null) ? "null" : msg;
    }

    public static void v(String tag, String msg) {
        if (EP_DEBUG) {
            Log.v(tag, safe(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (EP_DEBUG) {
            Log.d(tag, safe(msg));
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, safe(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, safe(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, safe(msg));
    }

    /**
     * SQL timing is written at debug level but has its own flag, so it can be on while EP_DEBUG is
     * off.
     */
    public static void sql(String tag, String msg) {
        if (EP_SQL_DEBUG) {
            Log.d(tag, safe(msg));
        }
    }
}
