/*
 * Thin static wrappers over android.util.Log that format with String.format and, in the throttled
 * overload, format and log only when the given Throttle lets the call through.
 */
package com.tencent.liteav.base.util;

import android.util.Log;

import com.tencent.liteav.base.throttle.Throttlers;

/**
 * Logging over android.util.Log.
 */
public class LiteavLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * Logs only what the throttle lets through.
     */
    public static void i(Throttlers.Throttle throttle, String tag, String format, Object... args) {
        // Formatting sits inside the check, so dropped calls never pay for String.format.
        if (throttle.tryAcquire()) {
            Log.i(tag, String.format(format, args));
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /**
     * A Throwable third argument picks the Throwable overload instead of this one.
     */
    public static void e(String tag, String format, Object... args) {
        Log.e(tag, String.format(format, args));
    }
}
