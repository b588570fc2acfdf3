package com.lanlera.videocompress.util

import android.os.Handler
import android.os.Looper

/** The main thread's handler, shared by the app's delayed tasks. */
object AppHandler {
    @JvmField
    val handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun remove(task: Runnable) {
        handler.removeCallbacks(task)
    }
}
