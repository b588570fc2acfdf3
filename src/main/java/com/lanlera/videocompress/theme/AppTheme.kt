/*
 * Picks a Material 3 colour scheme and wraps content in MaterialTheme. ContentSurface adds a
 * Surface, so its content gets the scheme's surface colour and the content colour that pairs with
 * it.
 */
package com.lanlera.videocompress.theme

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Fixed fallback palettes; every slot not given here keeps the Material 3 default.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF3F51B5),
    onPrimary = Color.White,
    tertiary = Color(0xFFFF4081),
    onTertiary = Color.White,
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF9FA8DA),
    onPrimary = Color(0xFF1A237E),
    tertiary = Color(0xFFFF80AB),
    onTertiary = Color(0xFF3E0020),
)

/** The app's Material 3 theme: light or dark, with the device's dynamic colours where asked and available. */
@Composable
fun AppTheme(dark: Boolean, dynamic: Boolean, content: @Composable () -> Unit) {
    val colors = when {
        // Dynamic colours need Android 12 (S); below that the dynamic flag is ignored, e.g. dark
        // true with dynamic true on API 30 gives DarkColors.
        dynamic && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (dark) dynamicDarkColorScheme(LocalContext.current) else dynamicLightColorScheme(LocalContext.current)
        dark -> DarkColors
        else -> LightColors
    }
    MaterialTheme(colorScheme = colors, content = content)
}

/** AppTheme with a Surface under the content. */
@Composable
fun ContentSurface(dark: Boolean, dynamic: Boolean, content: @Composable () -> Unit) {
    AppTheme(dark, dynamic) {
        // Reads colorScheme inside AppTheme, so the surface comes from the scheme chosen above.
        Surface(color = MaterialTheme.colorScheme.surface, content = content)
    }
}
