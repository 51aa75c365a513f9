/*
 * Wraps android.util.Log under one tag, with debug output switched by a process-wide flag.
 */
package com.allatix.server.utils;

import android.util.Log;

/**
 * Library log: d is written only while debug is on, i and w always.
 */
public class SLog {

    private static final String TAG = "AllaTixServer";

    /**
     * Starts false. One setIsDebug call affects every later caller on any thread.
     */
    private static boolean isDebug;

    public static void setIsDebug(boolean debug) {
        isDebug = debug;
    }

    public static boolean isDebug() {
        return isDebug;
    }

    public static void d(String msg) {
        if (isDebug) {
            Log.d(TAG, msg);
        }
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
