/*
 * Exposes DrawableCompat.setTint as a static call for Java callers, giving the drawable one tint
 * color.
 */
package com.lanlera.videocompress.util

import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat

object Drawables {
    @JvmStatic
    fun tint(drawable: Drawable, color: Int) {
        DrawableCompat.setTint(drawable, color)
    }
}
