package com.lanlera.videocompress.app

import android.content.Context

/** The application context. */
object AppProvider {
    @JvmStatic
    fun get(): Context = App.getAppContext()
}
