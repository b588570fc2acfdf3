package com.lanlera.videocompress.home

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * Base of the home screen. On each resume it reports whether the app may read the videos
 * (READ_MEDIA_VIDEO from Android 13, READ_EXTERNAL_STORAGE before) through [onStatusChanged].
 */
open class BaseActivity : AppCompatActivity() {

    val mediaPermission: String
        get() = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_VIDEO
        else Manifest.permission.READ_EXTERNAL_STORAGE

    override fun onResume() {
        super.onResume()
        onStatusChanged(
            ContextCompat.checkSelfPermission(this, mediaPermission) == PackageManager.PERMISSION_GRANTED
        )
    }

    open fun onStatusChanged(enabled: Boolean) {}
}
