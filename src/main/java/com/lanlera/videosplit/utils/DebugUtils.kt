package com.lanlera.videosplit.utils

import com.lanlera.videocompress.app.AppContext

object DebugUtils {
    /** True when the app is built debuggable. */
    @JvmStatic
    fun isDebug(): Boolean = AppContext.isDebug()
}
