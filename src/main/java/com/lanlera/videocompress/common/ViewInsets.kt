package com.lanlera.videocompress.common

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** Pads a view by the system bars' insets on the chosen sides, on top of its own padding. */
object ViewInsets {
    fun applyInsets(view: View, left: Boolean, top: Boolean, right: Boolean, bottom: Boolean) {
        val l = view.paddingLeft
        val t = view.paddingTop
        val r = view.paddingRight
        val b = view.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                l + if (left) bars.left else 0, t + if (top) bars.top else 0,
                r + if (right) bars.right else 0, b + if (bottom) bars.bottom else 0
            )
            insets
        }
    }
}
