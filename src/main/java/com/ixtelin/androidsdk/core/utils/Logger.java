/*
 * Thin static wrapper over android.util.Log gated by one flag. d, v, w, wtf and two-argument e
 * print only while enabled is true; i, three-argument e and debug print regardless.
 */
package com.ixtelin.androidsdk.core.utils;

import android.util.Log;

public class Logger {
    /**
     * Starts false, so the gated calls print nothing unless it is set to true.
     */
    private static boolean enabled = false;

    public static void d(String tag, String msg, Throwable tr) {
        if (enabled)
            Log.d(tag, msg, tr);
    }
    public static void d(String tag, String msg) {
        if (enabled)
            Log.d(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * Unlike the two-argument overload, this one logs even while the flag is off.
     */
    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        if (enabled)
            Log.e(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (enabled)
            Log.w(tag, msg, tr);
    }
    public static void w(String tag, String msg) {
        if (enabled)
            Log.w(tag, msg);
    }

    public static void wtf(String tag, String msg, Throwable tr) {
        if (enabled)
            Log.wtf(tag, msg, tr);
    }

    public static void wtf(String tag, String msg) {
        if (enabled)
            Log.wtf(tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (enabled)
            Log.v(tag, msg, tr);
    }
    public static void v(String tag, String msg) {
        if (enabled)
            Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        // Unlike d, this always prints.
        Log.println(Log.DEBUG, tag, msg);
    }
}
