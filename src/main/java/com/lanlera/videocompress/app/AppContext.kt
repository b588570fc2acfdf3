package com.lanlera.videocompress.app

import android.content.Context
import android.content.pm.ApplicationInfo

/** The application context, by another name. */
object AppContext {
    @JvmStatic
    fun get(): Context = App.getAppContext()

    /** True when the app is built debuggable. */
    @JvmStatic
    fun isDebug(): Boolean = (get().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}
