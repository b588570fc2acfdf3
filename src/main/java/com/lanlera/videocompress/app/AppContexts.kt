package com.lanlera.videocompress.app

import android.content.Context

/** The application context. */
fun appContext(): Context = App.getAppContext()
