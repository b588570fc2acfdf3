package com.lanlera.videocompress.app

import android.content.Context

/** The application context (smallest form; H1 owns app.*). */
fun appContext(): Context = App.getAppContext()
