package com.lanlera.videocompress.util;

import android.util.Log;

/**
 * The app's debug log: both forms its callers use write to logcat.
 */
public class Logger {

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
