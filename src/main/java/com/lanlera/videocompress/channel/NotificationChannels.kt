/*
 * Registers the app's single notification channel, named after the app, with default importance.
 */
package com.lanlera.videocompress.channel

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.lanlera.videocompress.R
import com.lanlera.videocompress.util.AppContext

/** The app's notification channel "channel1" (Android O and later; creating it again is harmless). */
object NotificationChannels {
    const val DEFAULT = "channel1"

    @JvmStatic
    fun create() {
        // Channels exist only from Android 8.0 (API 26); earlier systems post notifications
        // without one, so there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Uses the application context, so no screen needs to exist.
        val context = AppContext.get()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(
                DEFAULT, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT
            )
        )
    }
}
