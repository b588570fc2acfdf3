/*
 * Adds the system bar insets to a view's own padding on the chosen sides.
 */
package com.lanlera.videocompress.ui

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding

/** Pads a view by the system bars' insets on the chosen sides (edge-to-edge screens). */
object InsetsHelper {
    @JvmStatic
    fun applyPadding(view: View, left: Boolean, top: Boolean, right: Boolean, bottom: Boolean) {
        // Base padding is captured once, so each insets dispatch adds to it instead of stacking:
        // base top 8 with a 24 px status bar stays 32.
        val l = view.paddingLeft
        val t = view.paddingTop
        val r = view.paddingRight
        val b = view.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(
                left = l + if (left) bars.left else 0,
                top = t + if (top) bars.top else 0,
                right = r + if (right) bars.right else 0,
                bottom = b + if (bottom) bars.bottom else 0
            )
            // Returned unconsumed so child views still receive the insets.
            insets
        }
    }
}
