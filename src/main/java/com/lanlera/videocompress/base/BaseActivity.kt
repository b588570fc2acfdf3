package com.lanlera.videocompress.base

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.core.view.WindowCompat
import com.lanlera.videocompress.model.MediaEntity
import kotlin.reflect.KClass

/** The base of the Kotlin (Compose) screens: an AppCompat activity with the shared helpers. */
open class BaseActivity : AppCompatActivity() {

    /** The screens look up views their layout always has. */
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id)!!

    @Composable
    fun TopAppBarCompat(kClass: KClass<*>) = TopAppBarCompat(title.toString(), kClass)

    /** A top bar with the title and a back arrow that closes the screen. */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun TopAppBarCompat(title: String, kClass: KClass<*>) {
        TopAppBar(title = { Text(title) }, navigationIcon = {
            IconButton(onClick = { finish() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
        })
    }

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
