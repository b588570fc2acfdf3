package app

import android.content.Context
import com.lanlera.videocompress.app.App

/** The application context (smallest form; H1 owns app.*). */
fun appContext(): Context = App.getAppContext()
