// Stand-in for SafeDK's com.safedk.android.utils.Logger (instrumentation the AppLovin build plugin
// injects; not served here): writes the line to logcat.
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
