package com.lanlera.videocompress.base

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import com.lanlera.videocompress.model.MediaEntity

/** The base of the Kotlin (Compose) screens: an AppCompat activity with the shared helpers. */
open class BaseActivity : AppCompatActivity() {

    /** Draws edge to edge, with light or dark bar icons for the current night mode. */
    fun setupSystemBars() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val night = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !night
            isAppearanceLightNavigationBars = !night
        }
    }

    companion object {
        const val KEY_EXTRA_DATA = "key_extra_data"
        const val KEY_MEDIA = "key_media"

        /** The MediaEntity passed in the "key_extra_data" bundle, saved state first. */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun readMediaEntity(intent: Intent, state: Bundle?): MediaEntity? =
            state?.getBundle(KEY_EXTRA_DATA)?.getParcelable<MediaEntity>(KEY_MEDIA)
                ?: intent.getBundleExtra(KEY_EXTRA_DATA)?.getParcelable<MediaEntity>(KEY_MEDIA)

        @JvmStatic
        fun readMedia(intent: Intent, state: Bundle?): MediaEntity? = readMediaEntity(intent, state)
    }
}
