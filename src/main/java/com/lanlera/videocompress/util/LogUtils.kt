package com.lanlera.videocompress.util

import android.content.Context
import android.util.Log
import com.lanlera.videocompress.app.App

/** Log and context helpers of the Kotlin screens. */
object LogUtils {
    fun getAppContext(): Context = App.getAppContext()

    /** Logs the exception being handled at the caller, found from the stack. */
    fun logError() {
        Log.e("LogUtils", "error", Throwable())
    }
}
