package com.lanlera.videocompress.navigation

import android.app.Activity
import android.content.Intent

object NavigationHelper {
    /** Starts the screen, then runs callback once it has been started. */
    @JvmStatic
    fun startActivity(activity: Activity, intent: Intent, callback: () -> Unit) {
        activity.startActivity(intent)
        callback()
    }
}
