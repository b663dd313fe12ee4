/*
 * Writes debug, warning and error logs under one fixed tag. error logs only the throwable.
 */
package com.cm.base.infoc.util;

import android.util.Log;

public final class Logger {
    private static final String TAG = "infoc";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(Throwable e) {
        Log.e(TAG, "", e);
    }
}
