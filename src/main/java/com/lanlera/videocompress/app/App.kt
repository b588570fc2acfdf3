package com.lanlera.videocompress.app

import android.app.Application
import android.content.Context

/** The app's Application: holds the application context that the code reads globally. */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }

    companion object {
        private lateinit var context: Context

        @JvmStatic
        fun getAppContext(): Context = context
    }
}
