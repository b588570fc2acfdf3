package com.lanlera.videocompress.util

import android.content.Context
import com.lanlera.videocompress.app.App

/** The application context, for code that has no context of its own. */
object AppContext {
    @JvmStatic
    fun get(): Context = App.getAppContext()
}
