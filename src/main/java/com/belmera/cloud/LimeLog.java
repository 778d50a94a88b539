/*
 * Static helpers that write info, warning and error messages to the Android log under the tag
 * LimeLog.
 */
package com.belmera.cloud;

import android.util.Log;

/** The streaming layer's log, under one tag. */
public abstract class LimeLog {
    private static final String TAG = "LimeLog";

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void warning(String msg) {
        Log.w(TAG, msg);
    }

    public static void severe(String msg) {
        Log.e(TAG, msg);
    }
}
