package com.lanlera.videocompress.home

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.lanlera.videocompress.HomeActivity

/**
 * Runs just after a user launch: from Android 13 the app asks once for leave to post notifications
 * (push messages and the new-video notice need it).
 */
class LaunchTask(private val activity: HomeActivity) : Runnable {
    override fun run() {
        if (activity.isFinishing || Build.VERSION.SDK_INT < 33) return
        val permission = Manifest.permission.POST_NOTIFICATIONS
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(permission), 1)
        }
    }
}
